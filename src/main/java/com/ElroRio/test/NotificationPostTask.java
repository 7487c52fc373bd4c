/*
 * Writes one debug log line for a posted status-bar notification, tagged with the controller. The
 * line holds the posting package, then the title and text from the notification's extras, in the
 * form "pkg title: text".
 */
package com.ElroRio.test;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.ElroRio.util.Logger;

/**
 * Logs one posted notification: the app that posted it, its title and its text.
 */
public class NotificationPostTask implements Runnable {
    private final NotificationControler controler;
    private final StatusBarNotification notification;

    public NotificationPostTask(NotificationControler controler, StatusBarNotification notification) {
        this.controler = controler;
        this.notification = notification;
    }

    @Override
    public void run() {
        Notification n = notification.getNotification();
        // A title or text missing from the extras comes back null and is printed as "null" by the
        // string concatenation.
        Logger.debug(controler, notification.getPackageName() + " "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
