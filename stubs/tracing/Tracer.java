// Stand-in for the tracing library: hands on to android.os.Trace.
package tracing;

import android.os.Trace;

public final class Tracer {
    public static void beginSection(String name) {
        Trace.beginSection(name);
    }

    public static void beginAsyncSection(String name, int cookie) {
        Trace.beginAsyncSection(name, cookie);
    }

    public static void setCounter(String name, int value) {
        Trace.setCounter(name, value);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
