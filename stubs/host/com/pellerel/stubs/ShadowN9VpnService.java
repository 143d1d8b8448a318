/*
 * Stand-in for the device's VPN system (part 1): Robolectric's VpnService shadow, with its own
 * prepare() behaviour kept, and socket protection that succeeds for sockets, datagram sockets and
 * fds, as the device would for a prepared VPN app.
 */
package com.pellerel.stubs;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowN9VpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int fd) {
        return true;
    }
}
