/*
 * Stand-in for the device's VPN system (part 2): VpnService.Builder keeps what it is given and
 * establish() returns a descriptor on one end of a local datagram socket pair (one packet per
 * read and write, as a tun device). The other end plays the device's network stack: a run writes
 * IPv4 packets into the tunnel and reads what comes back through Tunnel.device.
 */
package com.pellerel.stubs;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What one established tunnel was built with, and the device's end of it. */
    public static final class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> excludedRoutes = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public int mtu;
        public DatagramSocket device;
    }

    private static volatile Tunnel last;

    @RealObject private VpnService.Builder realBuilder;
    private final Tunnel tunnel = new Tunnel();

    /** The tunnel established last in this run. */
    public static Tunnel last() {
        return last;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        tunnel.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tunnel.addresses.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(numeric(address).getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        tunnel.excludedRoutes.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!tunnel.disallowedApps.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        checkInstalled(packageName);
        tunnel.allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!tunnel.allowedApps.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        checkInstalled(packageName);
        tunnel.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel tun = DatagramChannel.open().bind(loopback);
        DatagramChannel device = DatagramChannel.open().bind(loopback);
        tun.connect(device.getLocalAddress());
        device.connect(tun.getLocalAddress());
        tunnel.device = device.socket();
        last = tunnel;
        return new TunnelDescriptor(tun, device);
    }

    private static void checkInstalled(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    }

    private static String prefix(String address, int prefixLength) {
        InetAddress parsed = numeric(address);
        int bits = parsed.getAddress().length * 8;
        if (prefixLength < 0 || prefixLength > bits) throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        return parsed.getHostAddress() + "/" + prefixLength;
    }

    private static InetAddress numeric(String address) {
        // Only numeric addresses are taken, as the system does; no name is looked up.
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Bad address " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }

    /** The app's end of the pair. Closing it ends a blocked read, as closing a tun fd does. */
    private static final class TunnelDescriptor extends ParcelFileDescriptor {
        private final DatagramChannel tun;
        private final DatagramChannel device;

        TunnelDescriptor(DatagramChannel tun, DatagramChannel device) throws IOException {
            super(fileDescriptor(tun));
            this.tun = tun;
            this.device = device;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fileDescriptor(tun);
        }

        @Override
        public void close() throws IOException {
            if (!tun.isOpen()) return;
            // An empty datagram wakes the reader, which takes a read of nothing as the end. Java
            // sends one only from an unconnected channel, so the pair is parted first.
            tun.disconnect();
            try (DatagramChannel waker = DatagramChannel.open()) {
                waker.send(ByteBuffer.allocate(0), tun.getLocalAddress());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tun.close();
            device.close();
        }

        @Override
        protected void finalize() {
        }

        private static FileDescriptor fileDescriptor(DatagramChannel channel) {
            try {
                return (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("the run needs --add-exports java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
        }
    }
}
