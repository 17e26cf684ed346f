/*
 * Forwards section and counter calls to androidx Trace after shortening names. As an
 * AutoCloseable, a try-with-resources block ends the section it began.
 */
package app.trace;

import androidx.tracing.Trace;

/**
 * Wrapper for trace sections.
 */
public final class TraceSection implements AutoCloseable {
    public static TraceSection begin(String name) {
        return new TraceSection(name);
    }

    public TraceSection(String name) {
        beginSection(name);
    }

    public static void beginSection(String name) {
        Trace.beginSection(truncateName(name));
    }

    public static void beginAsyncSection(String name, int cookie) {
        Trace.beginAsyncSection(truncateName(name), cookie);
    }

    public static void setCounter(String name, int value) {
        Trace.setCounter(truncateName(name), value);
    }

    public static String truncateName(String name) {
        // Cuts names of 124 or more characters to their first 124 and appends three dots. A
        // 200-character name becomes 127 characters, a 124-character name also gains the dots, and
        // a 123-character name passes through unchanged.
        return name.length() >= 124 ? name.substring(0, 124) + "..." : name;
    }

    public static void endSection() {
        Trace.endSection();
    }

    @Override
    public void close() {
        endSection();
    }
}
