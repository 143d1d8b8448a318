/*
 * Java proxy for a native QUIC data session, known by its Seq reference number; reading and
 * writing frames and packets, deadlines and closing all run natively through that number.
 * Instances come from Lanvatia's open methods or the constructors, and the static block loads
 * Lanvatia first.
 */
package lanvatia;

import go.Seq;

import java.util.Arrays;

public final class QUICDataSession implements Seq.Proxy {
    private static native int __New();

    public native void close() throws Exception;

    public native byte[] readFrame() throws Exception;

    public native byte[] readPacket() throws Exception;

    public native void sendFrame(byte[] frame) throws Exception;

    public native void setDeadlineMillis(long millis) throws Exception;

    public native void writePacket(byte[] packet) throws Exception;

    static {
        Lanvatia.touch();
    }

    private final int refnum;

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Wraps an existing native object; trackGoRef ties it to this proxy.
     */
    QUICDataSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public QUICDataSession() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof QUICDataSession)) {
            return false;
        }
        return true;
    }

    /**
     * Hash of an empty array, the same value for every instance, matching equals, which checks
     * only the type.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    public String toString() {
        return "QUICDataSession{}";
    }
}
