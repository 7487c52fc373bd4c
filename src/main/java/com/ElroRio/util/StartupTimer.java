package com.ElroRio.util;

import android.os.SystemClock;

/**
 * Startup profiling: each new StartupTimer logs "SimpleName +N ms", N counted from the first one.
 */
public class StartupTimer {

    private static long start = 0;

    public StartupTimer(Class<?> who) {
        long now = SystemClock.elapsedRealtime();
        // The first instance sets the origin and logs "+0 ms".
        if (start == 0) start = now;
        Logger.debug("StartupTimer", who.getSimpleName() + " +" + (now - start) + " ms");
    }
}
