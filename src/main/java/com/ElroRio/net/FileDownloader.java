/*
 * Downloads a URL into a local file and reports the length, byte progress and completion to a
 * listener. Listener calls go through a MainThreadHandler when the dispatcher is set and run
 * directly on the downloading thread otherwise; only the no-argument constructor leaves it null.
 * The idle flag is shared between the worker and the calling thread: download clears it on entry
 * and stops copying once it is set again, which is how start, restart, cancel and reset end a
 * running transfer. start and restart throw when neither url nor path was stored, and only the
 * three-argument constructor stores them.
 */
package com.ElroRio.net;

import com.ElroRio.download.Downloadable;
import com.ElroRio.downloader.DownloadListener.ProgressListener;
import com.ElroRio.util.Logger;
import com.ElroRio.util.MainThreadHandler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@Deprecated
public class FileDownloader {
    private Thread worker = null;
    private MainThreadHandler dispatcher = null;
    private Downloadable.DownloadListener listener = null;
    /**
     * True before any transfer; download sets it to false, and setting it back to true from
     * another thread makes the copy loop stop after its current chunk.
     */
    private boolean idle = true;
    private String url = null;
    private String path = null;

    public FileDownloader() {
        dispatcher = null;
    }

    /**
     * Starts a download at once that resumes from byte offset seek, but stores neither url nor
     * path, so start and restart throw on this instance.
     */
    public FileDownloader(final String url, final String path, long seek, final ProgressListener listener) {
        this.listener = listener;
        dispatcher = new MainThreadHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, path, seek, null);
            }
        }).start();
    }

    public FileDownloader(final String url, final String path, final ProgressListener listener) {
        this.listener = listener;
        this.url = url;
        this.path = path;
        dispatcher = new MainThreadHandler();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadTo(url, path);
            }
        });
        worker.start();
    }

    /**
     * Without a dispatcher the listener is called on the current thread and must be set; queued
     * calls check for null only when they run.
     */
    private void reportTotal(final int total) {
        if (dispatcher == null) {
            listener.onLength(total);
        } else {
            dispatcher.enqueue(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLength(total);
                    }
                }
            });
        }
    }

    /**
     * Opens a plain connection with URL.openConnection, so ConnectionBuilder's host overrides and
     * SSL setup are not used here.
     */
    private void download(String url, String path, long seek, String refer) {
        try {
            idle = false;
            Logger.verbose(this, url);
            int progress = 0;
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64)");
            // A positive seek asks for the rest of the file, e.g. seek 5000 sends Range:
            // bytes=5000-.
            if (seek > 0) {
                conn.setRequestProperty("Range", "bytes=" + seek + "-");
            }
            if (refer != null) {
                conn.setRequestProperty("Referer", refer);
            }
            int code = conn.getResponseCode();
            // A length of -1 tells the listener that the download failed.
            reportTotal(code == 200 || code == 206 ? conn.getContentLength() : -1);
            // Any other status ends the download here, after -1 was reported; no file is opened.
            if (code == 200 || code == 206) {
                InputStream ins = conn.getInputStream();
                byte[] data = new byte[1024];
                int len;
                // A 206 reply appends so a resumed range continues after the bytes already saved;
                // a 200 reply overwrites the file.
                OutputStream fos = new FileOutputStream(path, code == 206);
                while ((len = ins.read(data)) != -1) {
                    fos.write(data, 0, len);
                    // Counts only bytes received in this request, without the seek offset.
                    progress += len;
                    reportProgress(progress);
                    // Checked after each chunk of at most 1024 bytes is written, so a cancel takes
                    // effect within one read.
                    if (idle) {
                        Logger.verbose(this, "cancel download，task = " + u);
                        fos.close();
                        ins.close();
                        return;
                    }
                    Thread.sleep(1);
                }
                fos.close();
                ins.close();
                reportFinished();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.verbose(this, "url=" + url);
            reportTotal(-1);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.verbose(this, "url=" + url);
            reportTotal(-1);
        }
    }

    private void reportProgress(final int progress) {
        if (dispatcher == null)
            listener.onProgress(progress);
        else dispatcher.enqueue(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        });
    }


    private void reportFinished() {
        if (dispatcher == null) {
            listener.onComplete();
        } else {
            dispatcher.enqueue(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
    }

    public void setListener(final Downloadable.DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the whole download on the calling thread, from offset 0 and without a referer.
     */
    public void downloadTo(String url, String path) {
        download(url, path, 0, null);
    }


    public void downloadToWithListener(String url, String path, ProgressListener listener) {
        this.listener = listener;
        downloadTo(url, path);
    }

    /**
     * Stops a running transfer by setting idle and waiting for the worker to leave its loop, then
     * downloads the stored url again from offset 0 on a new thread.
     */
    public void start() {
        try {
            if (url == null && path == null) {
                throw new Exception("不支持启动任务操作");
            }
            if (!idle) {
                idle = true;
                worker.join();
            }
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    download(url, path, 0, null);
                }
            });
            worker.start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void cancel() {
        reset();
    }

    /**
     * Sets idle so a running loop stops, and drops the worker reference without waiting for it to
     * end.
     */
    public void reset() {
        worker = null;
        idle = true;
    }

    /**
     * Stops and joins a running worker as start does, so start then finds idle set and skips its
     * own wait.
     */
    public void restart() {
        try {
            if (url == null && path == null) {
                throw new Exception("不支持重新下载操作");
            }
            if (!idle) {
                idle = true;
                worker.join();
            }
            start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
