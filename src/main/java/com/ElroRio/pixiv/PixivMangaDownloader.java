/*
 * Downloads all pages of one multi-page illust on a background thread, with the task counting
 * pages rather than bytes. start resolves the original URL if it is missing, expands the illust
 * into pages and reports the page count as the length. It then saves each page not already on disk
 * and reports progress after each one. The running flag blocks a second start and is checked
 * before each page, so cancel takes effect after the current page. ArtistDownloader also uses
 * savePage.
 */
package com.ElroRio.pixiv;

import android.text.TextUtils;

import com.ElroRio.download.DownloadController;
import com.ElroRio.download.Downloadable;
import com.ElroRio.downloader.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads every page of a multi-page illust; the task counts pages, not bytes.
 */
public class PixivMangaDownloader implements DownloadController<DownloadTask> {
    protected DownloadTask task;
    private PixivIllust illust;
    /**
     * Set by start and cleared by cancel or when the worker ends. Subclasses read and write it
     * too.
     */
    protected boolean running = false;

    public PixivMangaDownloader(DownloadTask task, PixivIllust illust) {
        this.task = task;
        this.illust = illust;
    }

    /**
     * Saves one original image with the pixiv cookie and the given Referer; false unless the
     * server answers 200.
     */
    static boolean savePage(String url, String path, String referer) throws IOException {
        // Parent folders are created first so the FileOutputStream can open the path.
        new File(path).getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Cookie", PixivImageProvider.getCookie());
        conn.setRequestProperty("Referer", referer);
        // A non-200 reply returns before any file is created. This leaves no empty file that the
        // existence check would later take for a finished page.
        if (conn.getResponseCode() != 200) {
            return false;
        }
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(path);
        // Bytes are copied through an 8 KB buffer, and any IOException during the copy propagates
        // to the caller.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
        return true;
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(illust.originUrl)) {
                        PixivIllustDownloader.resolveOriginUrl(illust);
                    }
                    List<PixivIllust> pages = illust.expandPages(null);
                    task.onLength(pages.size());
                    // running is checked before each page, so a cancel stops the loop at the next
                    // page boundary. An exception on any page ends the whole run.
                    for (int i = 0; i < pages.size() && running; i++) {
                        PixivIllust page = pages.get(i);
                        if (!new File(page.getSavePath()).exists()) {
                            savePage(page.originUrl, page.getSavePath(), illust.getDetailUrl());
                        }
                        // Progress counts pages handled, including those already on disk. For
                        // example, the third of five pages reports 3.
                        task.onProgress(i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared after success, cancel or failure, so start can run again.
                running = false;
            }
        }).start();
    }

    @Override
    public void cancel() {
        running = false;
    }

    @Override
    public void restart() {
        cancel();
        // Starts a new worker after clearing the flag. Pages already saved are skipped by the
        // existence check.
        start();
    }

    @Override
    public void setTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void setListener(Downloadable.DownloadListener listener) {
    }
}
