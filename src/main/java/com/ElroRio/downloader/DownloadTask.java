/*
 * Tracks one download: its name, description, sizes and icon paths, mirrored into a TaskRecord row
 * through DownloadDao and into a TaskInfo. Start, pause and restart go to a DownloadController
 * delegate. The delegate reports back through onLength, onProgress and onComplete. Progress passes
 * through updateDownloaded to the list-form TaskListeners and to one
 * Downloadable.DownloadListener, and marks the task complete once the downloaded count equals the
 * total. Completion triggers a media scan of the saved file, removal from TaskManager by file
 * path, and a notification. Without a delegate, pause and restart throw, and start only flags the
 * task as started.
 */
package com.ElroRio.downloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.download.Downloadable;
import com.ElroRio.download.DownloadController;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.download.TaskInfo;
import com.ElroRio.media.MediaScanner;
import com.ElroRio.media.NotificationHelper;
import com.ElroRio.util.BitmapUtil;
import com.ElroRio.util.FileUtil;
import com.ElroRio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask implements Downloadable.SpeedProvider, DownloadListener, DownloadListener.ProgressListener {

    private String taskId = "";
    private String taskName = "";
    private String taskDesc = "";
    private String largeIconPath = "";
    private String iconPath = null;
    private int iconResId = 0;
    private int siteIconResId = 0;
    private boolean started = false;
    /**
     * Stays 100 until setTotalSize or onLength supplies the real length; -1 means the length is
     * unknown.
     */
    private int totalSize = 100;
    private int downloadedSize = 0;
    /**
     * The single external listener for length, progress and completion, set by setProgressListener
     * and dropped by clearProgressListener.
     */
    private Downloadable.DownloadListener progressListener = null;
    /**
     * Set only by markCompleted and never cleared in this class, so once true every later progress
     * call also reports completion.
     */
    private boolean completed = false;
    //本地记录
    private TaskRecord record = new TaskRecord();
    //UI对象
    private TaskInfo info = new TaskInfo();
    /**
     * When non-null, the completion callback to progressListener is posted to this handler instead
     * of running on the reporting thread.
     */
    private Handler handler = null;
    private List<TaskListener> listeners = new ArrayList<>();
    /**
     * Performs the transfer; only the TaskInfo constructor creates one itself, the other
     * constructors leave it null until setDelegate.
     */
    private DownloadController delegate = null;

    //创建一个新任务
    public DownloadTask(String url) {
        // taskId is the file name taken from the url, the same key TaskManager.addTask searches
        // for, so two urls ending in the same file name resolve to one task.
        taskId = taskName = UrlUtils.fileNameFromUrl(url);
        setTaskDesc("正在连接服务器");
        record.url = url;
        record.setName(taskName);
        record.site = UrlUtils.getSiteName(url);
        // Each construction inserts a fresh DAO row and TaskInfo row; TaskManager constructs only
        // after its findTask lookup misses.
        DownloadDao.getInstance().insert(record);

        // TaskInfo is keyed by the full url rather than by taskId; TaskManager.hasTaskForInfo
        // compares these url-based ids.
        info.setTaskId(url);
        info.setUrl(url);
        info.insert();
    }

    //创建一个新任务
    public DownloadTask(String name, String id, String desc) {
        taskName = name;
        taskId = id;
        taskDesc = desc;
        setTaskDesc("正在连接服务器");
        record.setName(name);
        // In this form the record's site holds the task name and its url holds the id that
        // addTaskWithDesc looks up.
        record.site = name;
        record.url = id;
        DownloadDao.getInstance().insert(record);
        info.setTaskId(id);
        info.setUrl(id);
        info.insert();
        Logger.verbose(this, "taskId=" + id + ",taskName=" + name + ",taskDesc=" + desc);
    }

    //利用之前的UI 数据库对象
    public DownloadTask(TaskInfo taskInfo) {
        // Restores a task from a stored TaskInfo without inserting new rows, so the DAO row and
        // TaskInfo already exist.
        info = taskInfo;
        taskName = UrlUtils.fileNameFromUrl(info.getUrl());
        totalSize = (int) info.getFileLength();
        // The record is keyed by the url the task was created with, which TaskInfo keeps as its
        // task id; setTotalSize writes record.fileSize to that row.
        record.url = info.getTaskId();
        setTotalSize((int) info.getFileLength());
        setTaskDesc("大小:" + FileUtil.formatFileSize(totalSize));
        // Resumes the counter from the stored block info, so progress continues from where the
        // earlier run stopped.
        downloadedSize = (int) info.getBlockInfo().getDownloadedLength();
        largeIconPath = info.getFileName();
        iconPath = info.getThumbPath();
        // The job receives this task as its listener, so its length, progress and completion
        // callbacks land in the methods below.
        delegate = new DownloadJob(this);
        taskId = taskName;
    }

    /**
     * 设置下载目标的大小
     *
     * @param totalSize_ 下载目标大小
     */
    public void setTotalSize(int totalSize_) {
        totalSize = totalSize_;
        record.fileSize = totalSize_;
        DownloadDao.getInstance().updateFileSize(record);
        // A size of -1 means the length is unknown, and completeDownload later replaces it with
        // the downloaded count.
        if (record.fileSize == -1) {
            setTaskDesc("大小未知");
        } else {
            setTaskDesc("大小:" + FileUtil.formatFileSize(totalSize_));
        }
        if (progressListener != null) {
            progressListener.onLength(totalSize_);
        }
    }

    /**
     * Example: with totalSize 2048, a call with 2048 marks the task complete and notifies list
     * listeners, then progressListener gets onProgress(2048) followed by onComplete.
     */
    public void updateDownloaded(final int p) {
        downloadedSize = p;
        notifyProgress();
        // Completion needs an exact match; with totalSize -1 it can only occur after
        // completeDownload replaces the total with the downloaded count.
        if (downloadedSize == totalSize) {
            markCompleted();
        }
        if (progressListener != null) {
            progressListener.onProgress(p);
            // completed is set by markCompleted once the count reaches totalSize, so onComplete
            // fires on every later progress call as well.
            if (completed) {
                try {
                    if (handler == null) {
                        progressListener.onComplete();
                    } else {
                        // The null check inside run covers clearProgressListener being called
                        // before the posted callback runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressListener != null)
                                    progressListener.onComplete();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载完毕
     */
    private void completeDownload() {
        // Example: 5000 bytes received with an unknown length makes totalSize 5000, so the
        // onProgress(5000) below matches and marks the task complete.
        if (totalSize == -1)//未知大小
        {
            totalSize = downloadedSize;
            setTaskDesc("大小:" + FileUtil.formatFileSize(totalSize));
        }
        // Going through onProgress lets the equal-size check call markCompleted, so notifyFinished
        // can run twice, once from markCompleted and once below.
        onProgress(totalSize);

        //通知列表形态
        notifyFinished();
    }

    /**
     * Persists completion to both the DAO and the TaskInfo before listeners are told.
     */
    private void markCompleted() {
        completed = true;
        DownloadDao.getInstance().markComplete(record);
        info.markComplete();
        notifyFinished();
    }

    private void notifyProgress() {
        for (TaskListener listener : listeners) {
            listener.onProgress(this, downloadedSize, totalSize);
        }
    }

    /**
     * Listeners hear first, then the saved file is scanned, the task leaves TaskManager and the
     * notification is shown; an exception stops the remaining steps but is only logged.
     */
    private void notifyFinished() {
        try {
            for (TaskListener listener : listeners) {
                listener.onStateChanged(this);
            }
            MediaScanner.scanMediaFile(largeIconPath);
            // TaskManager matches tasks by getFilePath, which prefers the TaskInfo file name that
            // setLargeIconPath keeps equal to largeIconPath.
            TaskManager.getInstance().removeTask(largeIconPath);
            NotificationHelper.showNotification(AppCore.getInstance().getContext());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Tries, in order, the resource id when no icon path is set, the thumbnail file, and finally
     * the downloaded file scaled to 100 by 100. It returns null when none of these can be read or
     * decoding runs out of memory.
     */
    Bitmap loadIcon(Resources res) {
        try {
            // The resource id is used only when no thumbnail path has been set.
            if (iconPath == null && iconResId != 0) {
                Logger.verbose(this, "解码任务图标第一返回");
                return BitmapFactory.decodeResource(res, iconResId);
            } else if (iconPath == null) {
                Logger.verbose(this, "解码任务图标第二返回");
                return null;
            }
            String path = iconPath;
            Logger.verbose(this, iconPath);
            File ico = new File(path);
            if (ico.exists() && ico.isFile()) {
                Logger.verbose(this, "解码任务图标" + path);
                return BitmapFactory.decodeFile(path);
            } else {
                if (largeIconPath == null) {
                    return null;
                }
                ico = new File(largeIconPath);
                Logger.verbose(this, "解码任务图标从大图标" + path);
                if (ico.exists() && ico.isFile()) {
                    return BitmapUtil.decodeScaledBitmap(ico.getAbsolutePath(), 100, 100);
                }
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        Logger.verbose(this, "解码任务图标出错误了");
        return null;
    }

    @Override
    public void onComplete() {
        completeDownload();
    }

    @Override
    public void onProgress(int p) {
        updateDownloaded(p);
    }

    void showOptionsDialog(final Context context) {
        final String path = getFilePath();
        File file = new File(path);
        final String[] labels;
        // A missing file leaves only re-download and cancel; a directory drops the image actions.
        if (!file.exists())//文件不存在
        {
            labels = new String[]{"重新下载", "取消任务",};
        } else if (file.isDirectory()) {
            labels = new String[]{"打开文件夹(内置浏览器)", "打开文件夹(其他程序)", "重新下载", "取消任务"};
        } else {
            labels = new String[]{"打开图片", "设为壁纸", "作用", "打开文件夹(内置浏览器)", "打开文件夹(其他程序)", "重新下载", "取消任务"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("打开方式");
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Actions are matched by label text, so one handler serves all three label arrays.
                String label = labels[which];
                if (label.equals("打开图片")) {
                    FileUtils manager = new FileUtils();
                    manager.openImage(context, path);
                } else if (label.equals("设为壁纸")) {
                    SystemUtil.setWallpaper(context, path);
                } else if (label.equals("作用")) {
                    SystemUtil manager = new SystemUtil();
                    manager.shareImage(context, path);
                } else if (label.equals("打开文件夹(内置浏览器)")) {
                    FileUtils manager = new FileUtils();
                    manager.openDirectory(context, path);
                } else if (label.equals("打开文件夹(其他程序)")) {
                    FileUtils manager = new FileUtils();
                    manager.openWithChooser(context, path);
                } else if (label.equals("重新下载")) {
                    // Without a delegate, restart and pause throw an exception whose message is
                    // shown in the toast.
                    try {
                        restart();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (label.equals("取消任务")) {
                    try {
                        // pause runs first, so when it throws, the task stays in TaskManager and
                        // its DAO row is kept.
                        pause();
                        TaskManager.getInstance().removeTask(path);
                        DownloadDao.getInstance().delete(getRecord());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setDelegate(DownloadController delegate) {
        this.delegate = delegate;
    }

    /**
     * A listener attached after completion still gets onComplete at once.
     */
    public void setProgressListener(Downloadable.DownloadListener progressListener) {
        this.progressListener = progressListener;
        if (completed && progressListener != null) {
            progressListener.onComplete();
        }
    }

    //列表形态
    void addListener(TaskListener listener) {
        // A new list listener immediately gets the current state. For a completed task this reruns
        // the whole finish sequence, including scan, removal and notification.
        if (listener != null) {
            listeners.add(listener);
            if (completed) {
                notifyFinished();
            } else {
                notifyProgress();
            }
            Logger.verbose(this, "listener count:" + listeners.size());
        }
    }

    void removeListener(TaskListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            Logger.verbose(this, "listener count:" + listeners.size());
        }
    }

    /**
     * The thumbnail path goes to the record, its DAO row and the TaskInfo together, so both stores
     * agree.
     */
    public void setIconPath(String path) {
        iconPath = path;
        record.thumbPath = path;
        DownloadDao.getInstance().updateThumbPath(record);
        info.setThumbPath(path);
        info.update();
    }

    @Override
    public void finish() {
        // The guard makes the delegate's start run at most once until cancel resets started.
        if (!started) {
            started = true;
            if (delegate != null) {
                try {
                    delegate.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * start and stop are aliases for finish and cancel, the names the listener and controller
     * interfaces use.
     */
    public void start() {
        finish();
    }

    public void stop() {
        cancel();
    }

    @Override
    public void onLength(int length) {
        setTotalSize(length);
    }

    /**
     * If pause throws because there is no delegate, started is left true.
     */
    @Override
    public void cancel() {
        pause();
        started = false;
    }

    public void setFileCount(int fileCount) {
        info.setFileCount(fileCount);
        info.update();
    }

    /**
     * The saved file path is mirrored to the DAO record and the TaskInfo; getFilePath and
     * TaskManager.removeTask read it back.
     */
    public void setLargeIconPath(String largeIconPath) {
        this.largeIconPath = largeIconPath;
        record.filePath = largeIconPath;
        DownloadDao.getInstance().updateFilePath(record);
        info.setFileName(largeIconPath);
        info.update();
    }

    public TaskInfo getInfo() {
        return info;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    int getSiteIconResId() {
        return siteIconResId;
    }

    public void setSiteIconResId(int siteIconResId) {
        this.siteIconResId = siteIconResId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Prefers the TaskInfo file name, then the record's path, then the field; empty strings fall
     * through to the next source.
     */
    public String getFilePath() {
        if (!TextUtils.isEmpty(info.getFileName())) {
            return info.getFileName();
        } else if (!TextUtils.isEmpty(record.filePath)) {
            return record.filePath;
        } else {
            return largeIconPath;
        }
    }

    public void clearProgressListener() {
        progressListener = null;
    }

    public boolean isStarted() {
        return started;
    }

    public TaskRecord getRecord() {
        if (record != null) {
            return record;
        } else {
            TaskRecord record = new TaskRecord();
            record.setName(taskName);
            record.fileSize = totalSize;
            record.site = "";
            record.url = getFilePath();
            return record;
        }
    }

    int getTotalSize() {
        return totalSize;
    }

    /**
     * Returns an empty string unless the delegate also reports speed.
     */
    @Override
    public String getSpeed() {
        if (delegate != null && delegate instanceof Downloadable.SpeedProvider) {
            return ((Downloadable.SpeedProvider) delegate).getSpeed();
        }
        return "";
    }

    void clearListeners() {
        listeners.clear();
        Logger.verbose(this, "listener count:" + listeners.size());
    }

    /**
     * The missing-delegate exception and any failure from the delegate reach the caller unchecked
     * through sneakyThrow.
     */
    public void pause() {
        try {
            if (delegate == null) {
                throw new Exception("部分网站任务暂未实现");
            }
            delegate.cancel();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void restart() {
        try {
            if (delegate == null) {
                throw new Exception("部分网站任务暂未实现");
            }
            // After restarting, the delegate is bound to this task again so its callbacks keep
            // arriving here.
            delegate.restart();
            delegate.setTask(this);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    //不声明即重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Row-level observers registered through addListener; they receive every progress step and
     * each completion.
     */
    interface TaskListener {
        void onStateChanged(DownloadTask task);

        void onProgress(DownloadTask task, int progress, int total);
    }
}
