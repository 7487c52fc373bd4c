/*
 * Downloads one illustration's original image, first fetching its origin URL from the ajax illust
 * JSON when that URL is empty. download() does the transfer itself over HttpURLConnection, trying
 * the stored URL and then its https form. downloadAsync and tryHandle instead give a DownloadJob
 * the Cookie and Referer headers and resolve the URL on a new thread; their failure listener moves
 * an http URL to https and restarts. The running flag links start and cancel to the synchronous
 * path's checkpoints and copy loop, and connection keeps the open connection so cancel can close
 * it.
 */
package com.ElroRio.pixiv;

import android.text.TextUtils;

import com.ElroRio.download.DownloadController;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.download.Downloadable;
import com.ElroRio.download.TaskInfo;
import com.ElroRio.download.TaskManager;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.pixiv.entity.AjaxIllustRoot;
import com.ElroRio.util.LegacyJsonParser;
import com.ElroRio.util.Logger;
import com.ElroRio.util.TimingLog;
import com.ElroRio.net.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PixivIllustDownloader implements DownloadController<DownloadTask>, Downloadable.SpeedProvider, TaskManager.TaskHandler {

    private DownloadTask task = null;
    private PixivIllust illust = null;
    private boolean running = false;
    private Thread worker = null;
    private HttpURLConnection connection = null;


    public PixivIllustDownloader(DownloadTask task, PixivIllust pixivIllust) {
        this.task = task;
        this.illust = pixivIllust;
    }

    /**
     * Blocks on the network. Any failure in the request or the parse chain throws to the caller,
     * which catches it. On success, both originUrl and the download URL point at the original
     * image.
     */
    static void resolveOriginUrl(PixivIllust illust) {
        illust.originUrl = LegacyJsonParser.fromJson(new HttpRequest("https://www.pixiv.net/ajax/illust/" + illust.illustId).executeSync().getBody(), AjaxIllustRoot.class).getBody().getUrls().getOriginal();
        illust.setDownloadUrl(illust.originUrl);
    }

    /**
     * 将响应数据写入保存路径，并回报已下载的字节数。
     */
    private void copyStream(PixivIllust illust, DownloadTask task, HttpURLConnection connection
    ) throws IOException {
        InputStream inputStream = connection.getInputStream();
        byte buffer[] = new byte[1024];
        OutputStream outputStream = new FileOutputStream(illust.getSavePath());

        int length = 0;
        int total = 0;
        // Progress is reported as the running total. For example, reads of 1024, 1024 and 452
        // bytes against a Content-Length of 2500 report 1024, 2048 and 2500. The loop also ends
        // once cancel clears running.
        int contentLength = connection.getContentLength();

        // 下面这个循环是整个下载器的主体，用inputStream读，用outputStream写，每次最多1024个字节
        while ((length = inputStream.read(buffer)) != -1 && running) {
            if (length == 0) continue;
            total += length;
            // Reading stops once more bytes arrive than the reported Content-Length; -1 (no
            // Content-Length) sets no limit.
            if (contentLength != -1 && total > contentLength) {
                break;
            }
            outputStream.write(buffer, 0, length);//这一行把缓冲区的数据写入文件
            if (task != null) {
                task.onProgress(total);
            }

        }
        outputStream.close();
        inputStream.close();
    }


    /**
     * 检测之前是否下载过这个文件，这样就不用重复下载了。
     * 首先检查保存路径下是否已有大小一致的文件；
     * 如果没有，再检查缓存路径下的文件，大小一致则将其移动到保存路径。
     */

    private boolean reuseCachedFile(PixivIllust illust, DownloadTask task, int contentLength) {

        // Progress is set to the full length so the task shows as complete without a transfer.
        // When Content-Length is -1, no file length can match, so both checks fail and the caller
        // downloads.
        File requestFile = new File(illust.getSavePath());

        if (requestFile != null && requestFile.exists() && requestFile.length() == contentLength) {
            if (task != null) {
                task.onProgress(contentLength);
            }
            return true;
        }

        // The candidate is the id.extension file from getFilePath; when its size matches, it is
        // moved into the save path rather than copied.
        File cacheFile = new File(illust.getFilePath());

        if (cacheFile != null && cacheFile.exists()) {
            try {
                if (cacheFile.length() == contentLength) {
                    cacheFile.renameTo(requestFile);
                    if (task != null) {
                        task.onProgress(contentLength);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return false;
    }

    private int requestDownload(PixivIllust illust, DownloadTask task, boolean https) {
        int responseCode = 0;
        running = true;

        try {
            if (TextUtils.isEmpty(illust.originUrl)) {
                resolveOriginUrl(illust);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 判断点
        if (!running) {
            return responseCode;
        } else {

            Logger.verbose(PixivIllustDownloader.this, illust.toString());
            try {
                URL url = null;
                if (https) {
                    url = new URL(illust.originUrl.replace("http://", "https://"));
                } else {
                    url = new URL(illust.originUrl);
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Cookie", PixivImageProvider.getCookie());
                connection.setRequestProperty("Referer", illust.getDetailUrl());
                responseCode = connection.getResponseCode();
                int contentLength = connection.getContentLength();

                // Checked again after connecting, since cancel may have run while getResponseCode
                // blocked. The length goes to the task before the status is examined, and only a
                // 200 writes anything.
                if (running) {
                    if (task != null) {
                        task.onLength(contentLength);
                    }
                    if (responseCode == 200) {
                        if (!reuseCachedFile(illust, task, contentLength)) {
                            copyStream(illust, task, connection);
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                responseCode = 0;
            }
        }

        return responseCode;
    }

    /**
     * 当使用这个方法下载时，如果http请求失败，会改用https重试。
     */
    public int download(PixivIllust illust, DownloadTask task) {
        int responseCode = 0;
        TimingLog timingLog = new TimingLog("PixivIllustDownloader", illust.illustId);
        responseCode = requestDownload(illust, task, false);
        timingLog.mark("http rescode=" + responseCode);
        if (responseCode != 200) {
            responseCode = requestDownload(illust, task, true);
            timingLog.mark("https rescode=" + responseCode);
        }
        timingLog.finish();
        return responseCode;
    }

    /**
     * 当使用这个方法下载pixiv时，还没有原始地址。所以这里要完成获取地址的工作，
     * 获取在后台线程中进行。
     */
    public int downloadAsync(final PixivIllust illust, final DownloadTask task, final boolean https) {
        int responseCode = 0;
        running = true;

        final DownloadJob job = new DownloadJob(task);
        job.addHeader("Cookie", PixivImageProvider.getCookie());
        job.addHeader("Referer", illust.getDetailUrl());
        job.setFailureListener(new Downloadable.FailureListener() {
            @Override
            public void onFailure() {
                try {
                    task.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 如果下载失败并且此时url为http协议，那么将url转为https，并重新下载
                if (task.getInfo().getUrl().startsWith("http://")) {
                    task.getInfo().setUrl(illust.originUrl.replace("http://", "https://"));
                    task.start();
                    Logger.verbose(this, "Pixiv http fail,switch https");
                }
            }
        });

        // The lookup blocks on the network, so it runs on its own thread. The task's URL and
        // delegate are set before job.start so that the job fetches the resolved address.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(illust.originUrl)) {
                        resolveOriginUrl(illust);
                    }
                    if (task != null) {
                        task.setLargeIconPath(illust.getSavePath());
                    }

                    if (https) {
                        task.getInfo().setUrl(illust.originUrl.replace("http://", "https://"));
                    } else {
                        task.getInfo().setUrl(illust.originUrl);
                    }
                    task.setDelegate(job);
                    job.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).

                start();


        // 判断点
        if (!running) {
            return responseCode;
        } else {

            Logger.verbose(PixivIllustDownloader.this, illust.toString());
            responseCode = 200;
        }
        return responseCode;
    }


    @Override
    public void setListener(Downloadable.DownloadListener listener) {

    }

    @Override
    public boolean tryHandle(TaskInfo info) {
        if (info.getTaskId().startsWith("https://www.pixiv.net/member_illust.php?mode=medium&illust_id=")
                && info.getFileCount() == 1) {

            final PixivIllust illust = new PixivIllust();
            illust.illustId = PixivIllust.extractIllustId(info.getTaskId());

            final DownloadTask task = new DownloadTask(info);
            com.ElroRio.downloader.TaskManager.getInstance().addTaskObject(task);
            final DownloadJob job = new DownloadJob(task);
            job.addHeader("Cookie", PixivImageProvider.getCookie());
            job.addHeader("Referer", illust.getDetailUrl());
            task.setDelegate(job);
            job.setFailureListener(new Downloadable.FailureListener() {
                @Override
                public void onFailure() {
                    try {
                        task.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // http协议下载失败之后，切换https继续下载
                    if (task.getInfo().getUrl().startsWith("http://")) {
                        task.getInfo().setUrl(illust.originUrl.replace("http://", "https://"));
                        task.start();
                        Logger.verbose(this, "Pixiv http fail,switch https");
                    }
                }
            });


            // A task whose URL still equals its id has no image address yet, so the address is
            // resolved on a worker thread, saved with update and then started. Otherwise the
            // stored URL is used as it is.
            if (info.getTaskId().equals(info.getUrl())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 在这完成文件真实下载地址的获取
                        try {
                            if (TextUtils.isEmpty(illust.originUrl)) {
                                resolveOriginUrl(illust);
                            }
                            task.getInfo().setUrl(illust.originUrl);
                            task.getInfo().update();
                            task.start();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                task.start();
            }
            return true;
        }
        return false;
    }

    @Override
    public void setTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void start() {
        // Ignored while running is true, and nothing but cancel clears it, so repeated calls start
        // at most one async download until cancel.
        if (!running) {
            downloadAsync(illust, task, false);
        }
    }

    @Override
    public void cancel() {
        // Clearing running stops the synchronous path at its next checkpoint or loop pass, and
        // disconnect closes the connection it may be reading. The DownloadJob started by
        // downloadAsync is not referenced here.
        running = false;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void restart() {
        // Cancels first when running and waits on worker if one is set. Because cancel clears
        // running, the final start always begins a new async download.
        if (running) {
            cancel();
            try {
                if (worker != null) {
                    worker.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        start();
    }

    @Override
    public String getSpeed() {
        // 在这里不能返回速度
        return "";
    }
}
