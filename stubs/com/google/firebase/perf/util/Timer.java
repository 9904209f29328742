/*
 * Stand-in for Firebase Performance's Timer (com.google.firebase:firebase-perf, not served): a wall-clock start
 * in microseconds plus a monotonic reference for durations. Works as the library's; only the members called.
 */
package com.google.firebase.perf.util;

import java.util.concurrent.TimeUnit;

public class Timer {
    private long wallClockMicros;
    private long highResTime;

    public Timer() {
        reset();
    }

    public Timer(long wallClockMicros, long highResTime) {
        this.wallClockMicros = wallClockMicros;
        this.highResTime = highResTime;
    }

    /** Restarts the timer now. */
    public void reset() {
        wallClockMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        highResTime = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
    }

    /** Wall-clock time of the start, in microseconds. */
    public long getMicros() {
        return wallClockMicros;
    }

    /** Microseconds since the start. */
    public long getDurationMicros() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - highResTime;
    }

    /** Microseconds from this timer's start to the end timer's start. */
    public long getDurationMicros(Timer end) {
        return end.highResTime - highResTime;
    }

    /** Wall-clock time now, in microseconds, measured from the start. */
    public long getCurrentTimestampMicros() {
        return wallClockMicros + getDurationMicros();
    }
}
