/*
 * Downloads every page of every work by one artist. start loads the artist's profile
 * asynchronously, and onProfileLoaded then starts a worker thread. That thread first reports the
 * artist's total page count to the task as its length. For each work it resolves the original URL
 * if needed, expands the work into pages under files/pixiv/<user id>, and saves the pages not yet
 * on disk, reporting the running page count after each work. The inherited running flag blocks a
 * second start and lets cancel stop the loop between works.
 */
package com.ElroRio.pixiv;

import android.content.Context;
import android.text.TextUtils;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.downloader.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads all works of one artist into files/pixiv/&lt;artist id&gt;; the task counts files.
 */
public class ArtistDownloader extends PixivMangaDownloader implements PixivIllustor.ProfileCallback {
    private Context context;
    private PixivIllustor illustor;

    public ArtistDownloader(Context context, PixivIllustor illustor, DownloadTask task) {
        // No single illust is passed. The superclass supplies only the task and the running flag
        // here.
        super(task, null);
        this.context = context;
        this.illustor = illustor;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // A fresh PixivIllustor loads the profile for the given one's user id, with this
            // object as the callback.
            new PixivIllustor().loadProfile(illustor.getUserId(), this);
        }
    }

    @Override
    public void onProfileLoaded(final PixivIllustor artist) {
        final StoragePathResolver resolver = new StoragePathResolver(context);
        final String base = resolver.getFilesDirPath() + "/pixiv/" + artist.getUserId();
        final String cacheDir = resolver.getCachePath("pixiv");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int total = 0;
                for (PixivIllust illust : artist.getIllusts()) {
                    total += illust.pageCount;
                }
                // Length and progress count pages, not works. For example, works of 3 and 1 pages
                // give a length of 4, then progress 3 and then 4.
                task.onLength(total);
                int done = 0;
                for (PixivIllust illust : artist.getIllusts()) {
                    if (!running) {
                        break;
                    }
                    List<PixivIllust> pages = new ArrayList<>();
                    try {
                        illust.setLocalThumb(cacheDir + "/" + illust.fileName);
                        if (TextUtils.isEmpty(illust.originUrl)) {
                            PixivIllustDownloader.resolveOriginUrl(illust);
                        }
                        pages = illust.expandPages(base);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (PixivIllust page : pages) {
                        try {
                            // Pages already on disk are not fetched again, so a repeated run only
                            // fetches what is missing.
                            if (!new File(page.getSavePath()).exists()) {
                                PixivMangaDownloader.savePage(page.originUrl, page.getSavePath(), illust.getDetailUrl());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    done += illust.pageCount;
                    task.onProgress(done);
                }
                // Cleared when the loop finishes or stops, so start can run again.
                running = false;
            }
        }).start();
    }
}
