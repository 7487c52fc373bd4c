/*
 * Background service that, on creation, registers a minute-tick receiver that only logs and
 * initializes AppCore's context-based services. On Android 8.0 and later it also runs in the
 * foreground with a notification. Each start command records the start intent and runs the startup
 * tasks: download DAO setup, starting DownloadService when tasks exist, and one cache cleaning
 * pass. On destruction it removes the receiver and foreground state, then starts itself again with
 * the last start intent.
 */
package com.ElroRio.Core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

import com.ElroRio.downloader.DownloadDao;
import com.ElroRio.downloader.DownloadService;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.media.NotificationHelper;
import com.ElroRio.util.Logger;

public class CoreService extends Service {

    private Intent restartIntent = null;

    private BroadcastReceiver timeReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        // 返回 CoreBinder 实例
        Logger.verbose(this, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.verbose(this, "onCreate");
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.verbose(this, "onReceive");
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeReceiver, intentFilter);

        // Must run before onStartCommand logs getUserId, which reads the profile through the
        // context that initServices stores.
        AppCore.getInstance().initServices(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(3389, NotificationHelper.buildNotification(this));
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.verbose(this, "onDestroy");
        unregisterReceiver(timeReceiver);
        stopForeground(true);
        // 被销毁时重新启动自身
        if (restartIntent == null) {
            restartIntent = new Intent(getApplicationContext(), CoreService.class);
        }
        try {
            // Uses the last intent from onStartCommand, or a new explicit one if none arrived. A
            // failing start is logged instead of being thrown out of onDestroy.
            startService(restartIntent);
        } catch (Exception e) {
            Logger.error(CoreService.class, e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        restartIntent = intent;

        Logger.verbose(this, "onStartCommand pid=" + Process.myPid() + " tid=" + Process.myTid() + " userid=" + AppCore.getInstance().getUserId());
        if (intent == null) Logger.verbose(this, "action=null");
        else Logger.verbose(this, "action=" + intent.getAction());

        try {
            // Exceptions from the startup tasks are printed and swallowed, so a failure there does
            // not stop the start command.
            runStartupTasks();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    private void runStartupTasks() {
        DownloadDao.init(getApplicationContext());
        // 开启后台下载服务, 若有任务
        if (TaskManager.getInstance().getTasks().size() > 0)
            startService(new Intent(this, DownloadService.class));
        // 清除过期缓存
        new CacheCleaner().cleanCache(getApplicationContext());
    }


    private CoreBinder binder = new CoreBinder();

    public class CoreBinder extends Binder {

    }
}
