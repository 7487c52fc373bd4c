/*
 * Keeps the app's in-app notifications. A static instance holds the item list and the context, and
 * init fills it from a server list and from channel messages. Adds and removes are reported to one
 * static listener, which BannerPager uses to show the items. Items arriving over the channel also
 * raise a system notification that opens MainActivity.
 */
package com.ElroRio.Core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.ElroRio.Core.manager.ChannelManager;
import com.ElroRio.WebSocket.ChannelMessage;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.util.MainThreadHandler;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenter {
    private static Context context = null;
    private static NotificationCenter instance = null;
    private static MainThreadHandler handler = new MainThreadHandler();
    private List<NotifyItem> items = new ArrayList<>();
    private static NotificationListener listener = null;

    /**
     * The instance must exist before fetching and subscribing, because their callbacks reach it
     * through getInstance and registerSocket needs the context the constructor stores.
     */
    public static void init(Activity activity) {
        instance = new NotificationCenter(activity);
        fetchNotifications();
        registerSocket();
    }

    /**
     * Only one listener is kept; setting another replaces it, and passing null stops the
     * callbacks.
     */
    public static void setListener(NotificationListener listener) {
        NotificationCenter.listener = listener;
    }

    public static NotificationCenter getInstance() {
        return instance;
    }

    private static void registerSocket() {
        ChannelManager channelManager = ChannelManager.getInstance(context);
        channelManager.addListener(channelManager.new ChannelListener("1") {
            @Override
            public void onChannelMessage(ChannelMessage msg) {
                // The message text is parsed as item JSON; each item is both added to the list and
                // shown as a system notification under a fixed header.
                NotifyItem item = new NotifyItem(msg.msg);
                NotificationCenter.getInstance().add(item);
                NotificationCenter.getInstance().showNotification("即时消息", item);
            }
        });
    }

    private static void fetchNotifications() {
        // On a reply, each element of content.notifylist becomes an item and is added; a malformed
        // element stops the loop with the earlier items kept. Errors reach OnError and are
        // ignored.
        HttpRequest httpRequest = new HttpRequest(AppCore.ServerUrls.buildUrl("/User/Notify.php"), new HttpRequest.HttpCallback() {
            @Override
            public void OnResponse(HttpResponse httpResponse) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONObject(httpResponse.getBody()).getJSONObject("content").getJSONArray("notifylist");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        NotifyItem notifyItem = new NotifyItem(json);
                        NotificationCenter.getInstance().add(notifyItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void OnError(String message) {

            }
        });
    }

    public interface NotificationListener {
        void onItemAdded(NotifyItem item);

        void onItemRemoved(NotifyItem item);
    }

    public Context getContext() {
        return context;
    }

    private NotificationCenter(Context context) {
        // Assigns the static context field, so every later getContext call, including those
        // NotifyItem makes to build views, returns this activity.
        this.context = context;
    }

    /**
     * Unlike createItem, this always notifies the listener.
     */
    public NotifyItem add(NotifyItem item) {
        items.add(item);
        if (listener != null)
            listener.onItemAdded(item);
        return item;
    }

    public NotifyItem addItem(String title, View.OnClickListener onClickListener) {
        return createItem(title, onClickListener);
    }

    /**
     * Removes only the first item whose title equals the given one and tells the listener; with no
     * match nothing happens.
     */
    public void removeItem(String title) {

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().equals(title)) {
                NotifyItem item = items.remove(i);
                if (listener != null)
                    listener.onItemRemoved(item);
                break;
            }
        }
    }

    public void showNotification(String header, NotifyItem item) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "notification_channel_id_01");
        mBuilder.setSmallIcon(R.drawable.app_icon_nonoka)
                .setTicker(header)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(header)
                .setContentText(item.getTitle())
                .setContentIntent(pIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);


        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; it is created on each call, with the
        // header as its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager.createNotificationChannel(new NotificationChannel("notification_channel_id_01", header, NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed notify id 0 means each new notification replaces the one shown before.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Matches against the tag, not the title.
     */
    public NotifyItem findItem(String tag) {
        for (NotifyItem item : items) {
            if (TextUtils.equals(item.getTag(), tag))
                return item;
        }
        return null;
    }

    /**
     * The item joins the list in every case, but the listener hears of it only when it has a click
     * handler, so items created without one can be found yet never appear in the banner.
     */
    public NotifyItem createItem(String title, View.OnClickListener onClickListener) {
        NotifyItem item = new NotifyItem(title, onClickListener);
        items.add(item);
        if (onClickListener != null && listener != null) {
            listener.onItemAdded(item);
        }
        return item;
    }
}
