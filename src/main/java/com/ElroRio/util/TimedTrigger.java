package com.ElroRio.util;

/**
 * A repeating timer that fires on the main thread. With a period, setCallback starts it and it
 * fires every period (the first time after one period) until stop() or release().
 * scheduleDelayed starts it with a different first delay.
 */
public class TimedTrigger {

    public interface Callback {
        void onTrigger(TimedTrigger t);
    }

    private final MainThreadHandler handler = new MainThreadHandler();
    private final long period;
    private Callback callback;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the callback, so stop() inside onTrigger cancels the next tick.
            if (period > 0) handler.postDelayed(this, period);
            if (callback != null) callback.onTrigger(TimedTrigger.this);
        }
    };

    /**
     * Period 0 never repeats; it fires only through scheduleDelayed.
     */
    public TimedTrigger() {
        this(0);
    }

    public TimedTrigger(long periodMs) {
        period = periodMs;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        // Calling setCallback again restarts the countdown.
        if (period > 0) scheduleDelayed(period);
    }

    public void scheduleDelayed(long delayMs) {
        // Removed first so a pending tick is never doubled.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void release() {
        stop();
        // Dropping the callback lets its owner be collected after release.
        callback = null;
    }
}
