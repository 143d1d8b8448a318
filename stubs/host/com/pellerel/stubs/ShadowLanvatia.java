/*
 * Stand-in for the native lanvatia library (part 1), which can't be had here: the native members
 * of lanvatia.Lanvatia that N9NativeCoreBridge calls. In place of QUIC, a session carries each
 * packet as one UDP datagram to host:port (see ShadowQUICDataSession).
 */
package com.pellerel.stubs;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import lanvatia.Lanvatia;
import lanvatia.QUICDataSession;
import lanvatia.SocketProtector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Lanvatia.class)
public class ShadowLanvatia {
    /** The stand-in's own version number. */
    public static final long STAND_IN_VERSION_CODE = 9001;

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static long versionCode() {
        return STAND_IN_VERSION_CODE;
    }

    @Implementation
    protected static QUICDataSession openQUICDataSessionProtected(
            String server, long port, String alpn, long timeoutMillis, SocketProtector protector) throws Exception {
        DatagramChannel channel = DatagramChannel.open();
        try {
            channel.bind(null);
            int fd = (Integer) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(channel);
            if (!protector.protect(fd)) {
                throw new Exception("socket protection refused for fd " + fd);
            }
            channel.connect(new InetSocketAddress(server, (int) port));
        } catch (Exception e) {
            channel.close();
            throw e;
        }
        QUICDataSession session = new QUICDataSession();
        ShadowQUICDataSession shadow = Shadow.extract(session);
        shadow.channel = channel;
        return session;
    }
}
