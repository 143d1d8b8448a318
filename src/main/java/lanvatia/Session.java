/*
 * Java proxy for a native session that encrypts and decrypts byte arrays, one at a time or in
 * batches, forwarding each call to native code through its Seq reference number. Its only
 * constructor is package-private, so instances wrap reference numbers from inside the package.
 */
package lanvatia;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy {
    public native byte[] decrypt(byte[] data) throws Exception;

    public native byte[] decryptBatch(byte[] data) throws Exception;

    public native byte[] encrypt(byte[] data) throws Exception;

    public native byte[] encryptBatch(byte[] data) throws Exception;

    static {
        // Forces Lanvatia's static initialiser, so native methods never run before the library
        // is set up.
        Lanvatia.touch();
    }

    private final int refnum;

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * trackGoRef registers this proxy under refnum so Seq can map it to the native object.
     */
    Session(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Session)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    public String toString() {
        return "Session{}";
    }
}
