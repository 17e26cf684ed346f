package app.trace;

import androidx.tracing.Trace;

/**
 * Wrapper for trace sections.
 */
public final class TraceSection implements AutoCloseable {
    public static TraceSection begin(String str) {
        return new TraceSection(str);
    }

    /**
     * Pair with close, for example through try-with-resources, so every begin gets an end.
     */
    public TraceSection(String str) {
        beginSection(str);
    }

    public static void beginSection(String str) {
        Trace.beginSection(truncateName(str));
    }

    public static void beginAsyncSection(String str, int i) {
        Trace.beginAsyncSection(truncateName(str), i);
    }

    public static void setCounter(String str, int i) {
        Trace.setCounter(truncateName(str), i);
    }

    public static String truncateName(String str) {
        // Keeps names at most 127 characters. A 200-character name becomes its first 124 plus
        // "...". A 124-character name also gets "..." appended.
        return str.length() >= 124 ? str.substring(0, 124) + "..." : str;
    }

    public static void endSection() {
        Trace.endSection();
    }

    @Override
    public void close() {
        endSection();
    }
}
