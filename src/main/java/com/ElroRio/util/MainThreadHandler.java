package com.ElroRio.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the main looper, whatever thread creates it (static initializers, the
 * WebSocket thread), so enqueued work always runs on the UI thread.
 */
public class MainThreadHandler extends Handler {

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Runs r after work already queued on the main looper, with no delay.
     */
    public void enqueue(Runnable r) {
        post(r);
    }
}
