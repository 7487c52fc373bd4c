/*
 * Keeps one WebSocket channel to the server open for the signed-in user. The constructor logs in,
 * and on success fetches a channel URL over HTTP and connects to it. A repeating one-minute alarm
 * is set for the intent from ChannelReceiver.createHeartIntent, and the heartbeat listener
 * registered on ChannelReceiver calls pingChannel, which pings a live socket or starts a new
 * channel when it is down. channelState (0 connecting, 1 connected, 2 down) and the channel field
 * together decide what each step does. Messages sent while not connected wait in pendingMessages
 * until the socket opens, and each incoming frame reaches the listeners whose channelName equals
 * its type.
 */
package com.ElroRio.Core.manager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.ElroRio.Core.AppCore;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.WebSocket.ChannelReceiver;
import com.ElroRio.WebSocket.ChannelMessage;
import com.ElroRio.WebSocket.WebSocketClient;
import com.ElroRio.WebSocket.WebSocketFrame;
import com.ElroRio.user.UserApi;
import com.ElroRio.util.Logger;
import com.ElroRio.util.MainThreadHandler;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务端实时频道管理类
 */
public class ChannelManager
{

    /**
     * Created lazily by getInstance, so the Context passed on the first call is the one kept for
     * wake locks and system services.
     */
    private static ChannelManager instance = null;
    private WebSocketClient        channel = null;
    private List<ChannelListener>  listeners = new ArrayList<>();
    /**
     * Frames queued by sendMessage while the channel is not connected; flushed in insertion order
     * by onOpen.
     */
    private List<WebSocketFrame> pendingMessages = new ArrayList<>();

    /**
     * Starts at 2 (down) with no channel, which is exactly the case in which login success or a
     * ping calls initChannel.
     */
    private int    channelState = 2; // 0=connecting,1=connected,2=down
    private Context context     = null;

    /**
     * Held only while a ping runs with the screen off, and released right after.
     */
    private PowerManager.WakeLock  wakeLock          = null;
    private ChannelReceiver screenReceiver   = null;

    private ChannelManager(final Context context)
    {
        setContext(context);
        AppCore.getUserInfo(context).login(new UserApi.LoginCallback()
        {
            @Override
            public void onSuccess(UserProfile u)
            {
                // Guarded so that a channel already started by a ping is not started a second time
                // when login finishes later.
                if (channelState == 2 && channel == null) initChannel();
            }


            @Override
            public void onError(String errorInfo)
            {

            }
        });
        // The heartbeat callback is the only path here that drives reconnection after the first
        // connect.
        ChannelReceiver.setListener(new ChannelReceiver.HeartbeatListener()
        {

            @Override
            public void onChannelEvent()
            {
                pingChannel();
            }
        });
        registerScreenReceiver(context);
        scheduleAlarm(context);
    }

    /**
     * Later calls ignore ctx and return the existing instance.
     */
    public static ChannelManager getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new ChannelManager(ctx);
        }
        return instance;
    }

    /**
     * The runnable runs synchronously on the calling thread; with the screen off a partial wake
     * lock is held around it so the CPU stays up until it returns.
     */
    private void runKeepingAwake(Runnable runnable)
    {
        if (runnable != null)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn())
            {
                acquireWakeLock();
                runnable.run();
                releaseWakeLock();
            }
            else
            {
                runnable.run();
            }
        }
    }

    /**
     * Sets state 0 before the request so pings arriving in the meantime return early instead of
     * starting a second request.
     */
    private void initChannel()
    {
        channelState = 0;
        Logger.verbose("SAEChannelManager", "InitChannel");
        final String url = AppCore.ServerUrls.buildUrl("/Channel/newchannel.php?member=" + AppCore.getInstance().getUserId());
        new HttpRequest(url, new HttpRequest.HttpCallback()
        {

            @Override
            public void OnError(String errorInfo)
            {
                // A failed request is retried once with the same URL; if that also fails the state
                // goes back to 2 and the next ping starts over.
                new HttpRequest(url, new HttpRequest.HttpCallback()
                {

                    @Override
                    public void OnError(String errorInfo)
                    {
                        channelState = 2;
                    }


                    @Override
                    public void OnResponse(HttpResponse data)
                    {
                        // An empty body means no channel URL was issued, so the state is marked
                        // down rather than left at connecting.
                        if (!data.getContent().isEmpty()) connectChannel(data.getContent());
                        else channelState = 2;
                    }
                });
            }


            @Override
            public void OnResponse(HttpResponse data)
            {
                if (!data.getContent().isEmpty()) connectChannel(data.getContent());
                else channelState = 2;
            }
        });
    }

    private void connectChannel(String channelUrl)
    {
        // Assigned before the socket opens, so onOpen and onMessage can use the channel field.
        channel = new WebSocketClient(channelUrl)
        {

            @Override
            public void onOpen()
            {
                channelState = 1;
                // Pending frames are sent in the order sendMessage queued them, then the queue is
                // cleared so none is sent twice.
                for (int i = 0; i < pendingMessages.size(); ++i)
                {
                    channel.send(pendingMessages.get(i));
                }
                pendingMessages.clear();
                // One minute after opening, if the channel is still connected, answers a ping, and
                // a user ID is known, fires a confirm request whose result is not handled.
                new MainThreadHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (channelState == 1)
                            if (channel != null && channel.ping())
                            {
                                String userID = AppCore.getInstance().getUserId();
                                if (!userID.isEmpty()) //验证用户
                                {
                                    String confurl = "https://channel-server.example/Channel/confirm.php?from=" + userID;
                                    new HttpRequest(confurl, null);
                                }
                            }
                    }
                }, 60000);
            }


            @Override
            public void onMessage(WebSocketFrame msg)
            {
                Logger.debug(this.toString(), "WebSocket监听器数量：" + listeners.size());
                ChannelMessage m = new ChannelMessage(msg);
                for (int i = 0; i < listeners.size(); ++i)
                {
                    ChannelListener l = listeners.get(i);
                    // Only listeners whose name equals the message type receive it; two listeners
                    // with the same name both receive it.
                    if (m.getType().equals(l.channelName)) l.onChannelMessage(m);
                }
            }


            @Override
            public void onError(String err)
            {
            }


            @Override
            public void onClose()
            {
                // Clearing both fields returns to the state in which the next pingChannel calls
                // initChannel.
                channel = null;
                channelState = 2;
            }
        };
    }

    // 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
    private void acquireWakeLock()
    {
        if (null == wakeLock)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; ON_AFTER_RELEASE lets
            // the screen stay on a little after release if it was turned on.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "PostLocationService");
            if (null != wakeLock)
            {
                wakeLock.acquire();
            }
        }
    }

    private void setContext(Context context)
    {
        this.context = context;
    }

    // 释放设备电源锁
    private void releaseWakeLock()
    {
        if (null != wakeLock)
        {
            wakeLock.release();
            // Nulled so the next acquireWakeLock creates a fresh lock instead of skipping.
            wakeLock = null;
        }

    }

    private void registerScreenReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ChannelReceiver();
        // Registered on the application context, which destroy also uses to unregister it.
        context.getApplicationContext().registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver(Context context)
    {
        try
        {
            if (screenReceiver != null) context.getApplicationContext().unregisterReceiver(screenReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // Only the "Receiver not registered" case is swallowed, so calling destroy twice does
            // not throw.
            if (e.getMessage().contains("Receiver not registered"))
            {
                // Ignore this exception. This is exactly what is desired
            }
            else
            {
                // unexpected, re-throw
                throw e;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scheduleAlarm(Context context)
    {
        Intent alarmIntent = ChannelReceiver.createHeartIntent();

        // These flags are applied only on API 16 and above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            alarmIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            alarmIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this intent and creates a new
        // one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC alarms do not wake a sleeping device; the first one fires now and then every 60 000
        // ms.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60 * 1000, pending);
    }

    public void pingChannel()
    {
        runKeepingAwake(new Runnable()

        {
            @Override
            public void run()
            {
                Logger.verbose("SAEChannelManager ping", "state=" + channelState);
                // A connect in progress is left alone.
                if (channelState == 0) return;
                // If the state is 1 but the ping fails, none of these branches runs, so nothing is
                // done until onClose sets the state to 2.
                if (channelState == 1 && channel != null && channel.ping()) return;
                // Reconnects only when the channel is both marked down and cleared.
                if (channelState == 2 && channel == null) initChannel();
            }
        });
    }

    public void addListener(ChannelListener l)
    {
        listeners.add(l);
    }

    /**
     * While the state is 0 or 2 the frame is queued and sent on the next successful open.
     */
    public void sendMessage(String content) {
        if (channelState == 1) {
            channel.send(new WebSocketFrame(content));
        } else {
            pendingMessages.add(new WebSocketFrame(content));
        }

    }

    /**
     * Inner, not static, so subclasses are created through a manager instance, for example
     * manager.new ChannelListener("type") { ... }.
     */
    public abstract class ChannelListener
    {
        private String channelName = new String();

        public ChannelListener(String ChannelName)
        {
            this.channelName = ChannelName;
        }

        public abstract void onChannelMessage(ChannelMessage msg);
    }

    /**
     * Only the screen receiver is unregistered; the alarm and any open socket are left in place.
     */
    public void destroy(Context ctx)
    {
        unregisterScreenReceiver(ctx);
    }
}
