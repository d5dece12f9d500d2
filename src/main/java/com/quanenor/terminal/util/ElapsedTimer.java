/*
 * Measures the time since construction with System.nanoTime, truncated to whole milliseconds, for
 * appending to text.
 */
package com.quanenor.terminal.util;

public class ElapsedTimer {

    private long startNanos = System.nanoTime();

    public String describeElapsed() {
        return " [" + elapsedMillis() + " ms.]";
    }

    public long elapsedMillis() {
        long elapsedNanos = System.nanoTime() - startNanos;
        return elapsedNanos / 1_000_000;
    }
}
