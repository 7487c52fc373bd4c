/*
 * Restores unfinished top-level download tasks from the database and hands each one to the first
 * registered handler that accepts it. If no handler accepts a task, it is started as a single-file
 * download. Tasks already tracked by the downloader package's TaskManager are skipped, so a
 * repeated restoreTasks call does not start duplicates.
 */
package com.ElroRio.download;

import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {

    private List<TaskHandler> listeners = new ArrayList<>();

    public void restoreTasks() {
        List<TaskInfo> tasks = TaskDao.getInstance().getIncompleteTasks();
        for (TaskInfo task : tasks) {
            if (com.ElroRio.downloader.TaskManager.getInstance().hasTaskForInfo(task)) {
                continue;
            } else {
                dispatch(task);
            }
        }
    }

    private void dispatch(TaskInfo task) {
        Logger.verbose(this, task.toString());
        // Handlers are tried in the order they were added; the first to return true takes the
        // task, and no later handler sees it.
        for (TaskHandler listener : listeners) {
            boolean result = listener.tryHandle(task);
            if (result) {
                return;
            }
        }
        startTask(task);
    }

    public void startTask(TaskInfo task) {
        // Only single-file tasks are started here; a task with any other file count is left
        // unstarted.
        if (task.getFileCount() == 1) {
            DownloadTask downloadTask = new DownloadTask(task);
            com.ElroRio.downloader.TaskManager.getInstance().addTaskObject(downloadTask);
            downloadTask.start();
        }
    }

    public void addListener(TaskHandler listener) {
        this.listeners.add(listener);
    }

    public interface TaskHandler {
        boolean tryHandle(TaskInfo task);
    }
}
