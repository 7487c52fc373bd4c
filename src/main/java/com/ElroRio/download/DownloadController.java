package com.ElroRio.download;

/**
 * Does the transfer for a task: start2 starts or resumes it, cancel stops it, restart begins anew.
 */
public interface DownloadController<T> {
    void start2();

    void cancel();

    void restart();

    void setTask(T task);

    void setListener(Downloadable.DownloadListener listener);
}
