/*
 * Static entry point to native code that opens QUIC data sessions, optionally with a
 * SocketProtector, and reports a version code. Its static block sets up the Seq bridge and the
 * native side, and other classes call touch() to make that happen first.
 */
package lanvatia;

import go.Seq;

public abstract class Lanvatia {
    public static native QUICDataSession openQUICDataSession(String server, long port, String alpn, long timeoutMillis) throws Exception;

    public static native QUICDataSession openQUICDataSessionProtected(String server, long port, String alpn, long timeoutMillis, SocketProtector protector) throws Exception;

    public static native long versionCode();

    private static native void _init();

    static {
        // Seq must be ready before _init calls into native code.
        Seq.touch();
        _init();
    }

    private Lanvatia() {
    }

    /**
     * Empty on purpose: calling it only loads the class and so runs the static block.
     */
    public static void touch() {
    }

    private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        private final int refnum;

        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxySocketProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override // lanvatia.SocketProtector
        public native boolean protect(long fd);
    }
}
