package com.ElroRio.download;

/**
 * Does the transfer for a task: start begins or resumes it, cancel stops it, restart begins anew.
 */
public interface DownloadController<T> {
    void start();

    void cancel();

    void restart();

    /**
     * In DownloadJob, setTask also makes the task the listener.
     */
    void setTask(T task);

    void setListener(Downloadable.DownloadListener listener);
}
