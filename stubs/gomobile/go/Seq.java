/*
 * Stand-in for gomobile's Java runtime (go.Seq), which the lanvatia binding imports and which
 * comes with the native library that can't be had here. Only the members the binding calls: it
 * counts the references that Java objects hold on each Go object.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java object that stands for a Go object, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {
    }

    /** Loading this class is the set-up; there is no native library to load. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
