/*
 * Builds and posts the notification that shows how many download tasks the TaskManager holds;
 * tapping it opens MainActivity. On Android O and later a low-importance channel is created first,
 * and the builder is bound to the same channel id; before O the builder takes no channel.
 * showNotification posts under a fixed id, so each call replaces the previous notification instead
 * of adding another.
 */
package com.ElroRio.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.CoreService;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.util.Logger;

public class NotificationHelper{
    public static Notification buildNotification(Context context) {
        Notification notification = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = context.getPackageName() + "Foreground Service Notification";
            NotificationChannel channel = new NotificationChannel("notification_channel_id_01", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Channel description");
//开启指示灯
            channel.enableLights(true);
//设置指示灯颜色
            channel.setLightColor(Color.RED);
//设置震动
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // Vibration is switched off after the pattern is set, and the sound is cleared, so the
            // channel stays silent.
            channel.enableVibration(false);
            channel.setSound(null,null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context,"notification_channel_id_01");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.app_icon_nonoka);
        builder.setContentTitle("民萌下载器");
        // The count is the size of the whole task list, so three tasks give "3个任务正在下载...".
        builder.setContentText(TaskManager.getInstance().getTasks().size() + "个任务正在下载...");
        builder.setWhen(System.currentTimeMillis());
        Intent resultIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // Before JELLY_BEAN the builder's content is not used, and a blank Notification is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = new Notification();
        }

        return notification;
    }
    public static void showNotification(Context context) {
        try {
            // The notification is built with the AppCore context but posted through the manager of
            // the context passed in. Any exception, including one from a null manager, is only
            // logged.
            Notification notification = NotificationHelper.buildNotification(AppCore.getInstance().getContext());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3389, notification);
        } catch (Exception e) {
            Logger.info(CoreService.class, e.getMessage());
        }
    }
}
