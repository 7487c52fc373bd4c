/*
 * Holds the process-wide list of active DownloadTasks, newest first, and tells TaskListeners
 * whenever it changes. Each add path first looks for a task with the same id and returns or
 * rejects the existing one. Each real add also starts CoreService. Finished tasks leave the list
 * through removeTask, matched by file path. Record queries pass straight through to DownloadDao.
 */
package com.ElroRio.downloader;

import android.content.Context;
import android.content.Intent;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.CoreService;

import com.ElroRio.animepic.AnimePicturesUrlHandler;
import com.ElroRio.download.TaskInfo;
import com.ElroRio.pixiv.PixivIllustDownloader;
import com.ElroRio.util.Logger;
import com.ElroRio.util.MainThreadHandler;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    private static TaskManager instance = null;
    /**
     * A handler for posting to the main thread, shared by all callers.
     */
    private static MainThreadHandler mainHandler = new MainThreadHandler();
    private List<DownloadTask> tasks = new ArrayList<>();
    private List<TaskListener> listeners = new ArrayList<>();

    /**
     * Created on first call and reused afterwards.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public static void openTaskList(Context context) {
        context.startActivity(new Intent(context, TaskListActivity.class));
    }

    //查找任务
    private DownloadTask findTask(String id) {
        DownloadTask task = null;
        for (int i = 0; i < tasks.size(); i++) {
            task = tasks.get(i);
            if (task.getTaskId().equals(id)) {
                return task;
            }
        }
        return null;
    }

    //添加任务
    public DownloadTask addTask(String url) {
        // Looks up by the url's file name, the same value DownloadTask(String) stores as taskId,
        // so a repeated url returns the task already listed.
        DownloadTask task = findTask(UrlUtils.fileNameFromUrl(url));
        if (task != null) {
            Logger.verbose(this, "任务已存在：" + task.getTaskId());
        } else {
            task = new DownloadTask(url);
            // Inserting at index 0 keeps the newest task first.
            tasks.add(0, task);
            onTaskAdded();
        }
        return task;
    }

    //添加任务
    public DownloadTask addTaskWithDesc(String taskName, String taskId, String taskDesc) {
        DownloadTask task = findTask(taskId);
        if (task != null) {
            Logger.verbose(this, "任务已存在：" + task.getTaskId());
        } else {
            task = new DownloadTask(taskName, taskId, taskDesc);
            tasks.add(0, task);
            onTaskAdded();
        }
        return task;
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Compares TaskInfo ids, which hold the full url for url-created tasks, instead of taskIds.
     */
    public boolean hasTaskForInfo(TaskInfo info) {
        for (DownloadTask task : tasks) {
            TaskInfo i = task.getInfo();
            if (i != null && i.getTaskId() != null) {
                if (i.getTaskId().equals(info.getTaskId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /*添加后返回true，若已存在则返回false*/
    public boolean addTaskObject(DownloadTask task) {
        // An existing task with the same id is kept and the new object is not added.
        DownloadTask oldtask = findTask(task.getTaskId());
        if (oldtask != null) {
            Logger.verbose(this, "任务已存在：" + task.getTaskId());
            return false;
        } else {
            tasks.add(0, task);
            onTaskAdded();
        }
        return true;
    }

    // The core service runs while there are tasks and starts the download service.
    private void onTaskAdded() {
        notifyTasksChanged();
        Context context = AppCore.getInstance().getContext();
        context.startService(new Intent(context, CoreService.class));
    }

    private void notifyTasksChanged() {
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        for (TaskListener listener : new ArrayList<>(listeners)) {
            listener.onTasksChanged();
        }
    }

    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    public List<DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * Removes only the first task whose file path equals path; stopping after the removal keeps
     * the for-each loop from continuing over a changed list.
     */
    public void removeTask(String path) {
        if (path == null) return;
        for (DownloadTask task : tasks) {
            if (task.getFilePath().equals(path)) {
                tasks.remove(task);
                notifyTasksChanged();
                break;
            }
        }
    }

    public List<TaskRecord> getUnfinishedRecords() {
        // Without a DAO instance both record queries return a new empty list.
        if (DownloadDao.getInstance() != null) {
            return DownloadDao.getInstance().getUnfinished();
        } else {
            return new ArrayList<>();
        }
    }

    public List<TaskRecord> getFinishedRecords() {
        if (DownloadDao.getInstance() != null) {
            return DownloadDao.getInstance().getFinished();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Registers two url handlers on the download package's TaskManager and then calls restoreTasks
     * on it.
     */
    public void registerSources() {
        com.ElroRio.download.TaskManager manager = new com.ElroRio.download.TaskManager();
        manager.addListener(new AnimePicturesUrlHandler());
        manager.addListener(new PixivIllustDownloader(null, null));
        manager.restoreTasks();
    }

    public interface TaskListener {
        void onTasksChanged();
    }

}
