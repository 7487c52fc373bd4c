/*
 * Listens to status bar notifications. Each posted notification is logged and passed, together
 * with this service, to a NotificationPostTask that is posted to a Handler; removals are only
 * logged. onBind and onCreate log, then defer to the framework.
 */
package com.ElroRio.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.ElroRio.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationControler extends NotificationListenerService {
    private Handler handler;

    Context context = this;

    public NotificationControler() {
        super();
        // A Handler built without a Looper binds to the thread that constructs the service, so
        // each NotificationPostTask runs later from that thread's queue rather than inside the
        // callback.
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(this, "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        Logger.debug(this, "onCreate");
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        Log.i("ntf", "open-----" + notification.toString());
        handler.post(new NotificationPostTask(this, notification));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        Log.i("ntf", "shut-----" + notification.toString());
    }
}
