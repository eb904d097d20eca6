/*
 * Stand-in for the gomobile runtime class go.Seq of the Xray core binding, which no registry
 * serves. The real one hands the Android context to the Go side; the stand-in engine needs none.
 */
package go;

public final class Seq {
    private static volatile Object context;

    private Seq() {
    }

    public static void setContext(Object value) {
        context = value;
    }
}
