/*
 * Background Service that gets the downloader TaskManager and registers its sources when created.
 * It stops itself when started with no unfinished download records. It returns no binder, so it
 * can only be started, not bound.
 */
package com.ElroRio.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ElroRio.util.Logger;

public class DownloadService extends Service {
    private TaskManager downloadManager = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.verbose(this, "download service onCreate");
        downloadManager = TaskManager.getInstance();
        try {
            // A failure while registering sources is only printed, and the service keeps running.
            downloadManager.registerSources();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.downloadManager = null;
        Logger.verbose(this, "download service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose(this, "download service onStartCommand");
        if (downloadManager == null) {
            stopSelf();
        }
        // With no unfinished records there is nothing to run, so the service stops right after
        // starting.
        if (downloadManager.getUnfinishedRecords().size() == 0)
            stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

}
