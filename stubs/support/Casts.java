// Stand-in for the cast check left where the loader reads a pending call: the pending-call type
// has no instances in this library, so only null passes the cast.
package support;

public final class Casts {
    public static void check(Object value) {
        if (value != null) {
            throw new ClassCastException(value.getClass().getName() + " is not a pending call");
        }
    }
}
