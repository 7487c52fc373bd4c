package com.ElroRio.util;

import android.os.SystemClock;

/**
 * Logs, under tag, the time each step took since the previous mark and since construction.
 */
public class TimingLog {

    private final String tag;
    private final String label;
    private final long start;
    private long last;

    public TimingLog(String tag, String label) {
        this.tag = tag;
        this.label = label;
        start = last = SystemClock.elapsedRealtime();
    }

    /**
     * Logs the gap since the previous mark, then the total since construction. Marks at 100 and
     * 250 ms after start log "+150 ms (250 ms)" for the second.
     */
    public void mark(String step) {
        long now = SystemClock.elapsedRealtime();
        Logger.debug(tag, label + ": " + step + " +" + (now - last) + " ms (" + (now - start) + " ms)");
        last = now;
    }

    /**
     * Does not move last, so a mark after finish still measures from the previous mark.
     */
    public void finish() {
        Logger.debug(tag, label + ": finished in " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
