package com.ElroRio.WebSocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ElroRio.Core.AppCore;

/**
 * Receives the repeating heartbeat alarm and the screen on/off/unlock broadcasts, and hands each
 * one to the listener so the channel is pinged or reconnected.
 */
public class ChannelReceiver extends BroadcastReceiver {
    public static final String ACTION_HEARTBEAT = "com.ElroRio.WebSocket.HEARTBEAT";
    /**
     * Static, so one listener serves the whole process and each setListener replaces the last.
     * With none set, broadcasts are dropped.
     */
    private static HeartbeatListener listener = null;

    public static void setListener(HeartbeatListener l) {
        listener = l;
    }

    public static Intent createHeartIntent() {
        // setClassName makes the intent explicit, so only this receiver gets the heartbeat.
        return new Intent(ACTION_HEARTBEAT).setClassName(AppCore.getInstance().getContext(), ChannelReceiver.class.getName());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onChannelEvent();
        }
    }

    public interface HeartbeatListener {
        void onChannelEvent();
    }
}
