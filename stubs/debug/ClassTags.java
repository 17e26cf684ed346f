// Stand-in for the debug helper that tags an object in toString output.
package debug;

public final class ClassTags {
    /** Appends the object's class name without its package, "{" and its identity hash in hex. */
    public static void appendShortTag(Object obj, StringBuilder sb) {
        String name = obj.getClass().getName();
        sb.append(name.substring(name.lastIndexOf('.') + 1));
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(obj)));
    }
}
