/*
 * Supplies anime-pictures.net images to the image viewer: loadPage fetches a listing page, and
 * onSuccess parses it with Jsoup into ImageInfo items that it hands to the stored ListCallback.
 * Each item's download URL is the post page, not the image itself. createDownloader registers a
 * task, fetches that post page, pulls the image link out of big_preview_cont, and only then starts
 * the download. attach must be called before a page loads, because storage paths are resolved from
 * the attached context.
 */
package com.ElroRio.animepic;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.net.HttpRequest.ResponseCallback;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.util.Logger;
import com.ElroRio.imageviewer.ImagesDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnimePicturesProvider implements ResponseCallback, ImagesDataProvider {
    private Context context = null;
    /**
     * Holds the callback of the most recent loadPage; both response paths report to whatever
     * callback is stored when the response arrives.
     */
    private ListCallback callback = null;

    @Override
    public DownloadTask createDownloader(ImageInfo img) {
        Logger.verbose(this, img.getDownloadUrl());
        // The task is created with the post-page URL, which is replaced once the real image link
        // has been parsed.
        final DownloadTask task = TaskManager.getInstance().addTask(img.getDownloadUrl());
        task.setLargeIconPath(img.getSavePath());
        task.setIconPath(img.getLocalThumbPath());
        task.setIconResId(R.drawable.favicon_animepictures);
        new HttpRequest(img.getDownloadUrl()).getAsync(new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // The post page has big_preview_cont with a link as its first child; a page
                // without it (an error or login page) fails the task.
                Element element = Jsoup.parse(result).getElementById("big_preview_cont");
                if (element == null) {
                    onFailure(200, result);
                    return;
                }
                element = element.child(0);
                String downUrl = baseUrl + element.attr("href");
                Logger.verbose("downUrl", downUrl);
                // Switches the get_image link to its download_image form; AnimePicturesUrlHandler
                // claims URLs under /pictures/download_image/, so the stored URL can be matched
                // again by that handler.
                task.getInfo().setUrl(downUrl.replace("get_image", "download_image"));
                task.getInfo().update();
                DownloadJob job = new DownloadJob(task, 1);
                task.setDelegate(job);
                task.start();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A failed fetch, or a page without the preview block, only changes the task
                // description; the task has already been returned and is never started.
                task.setTaskDesc("下载失败");
            }
        });
        return task;

    }

    @Override
    public String getSourceName() {
        return "animepictures";
    }

    private String baseUrl = "https://anime-pictures.net";

    @Override
    public void loadPage(int page, ListCallback callback) {
        this.callback = callback;
        // The site's listing pages count from zero while callers count from one, so page 1
        // requests /pictures/view_posts/0?lang=en.
        String url = baseUrl + "/pictures/view_posts/" + (page - 1) + "?lang=en";
        // Sends the listing URL itself as Referer along with a desktop browser User-Agent; the
        // response comes back to this object's onSuccess or onFailure.
        new HttpRequest(url).setHeader("Referer", url).setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.101 Safari/537.36").getAsync(this);
    }


    @Override
    public void onSuccess(String result) {
        Logger.verbose(this, result);
        List<ImageInfo> list = new ArrayList<>();
        String cachePath = new StoragePathResolver(context).getCachePath("animepictures");
        String filePath = new StoragePathResolver(context).getFilePath("animepictures");
        Document doc = Jsoup.parse(result);
        Elements eles = doc.getElementsByClass("img_block_big");
        for (Element e : eles) {
            Elements imgEle = e.getElementsByTag("img");
            if (imgEle.size() == 0)
                continue;
            String smallImgUrl = imgEle.get(0).attr("src");
            if (!smallImgUrl.startsWith("https:"))
                smallImgUrl = "https:" + smallImgUrl;
            ImageInfo img = new ImageInfo(smallImgUrl);
            Logger.verbose(this, smallImgUrl);
            // The cached thumbnail and the saved image both use the name ImageInfo derives from
            // the thumbnail URL.
            img.setLocalThumb(cachePath + File.separator + img.getName());
            String postUrl = baseUrl + e.child(0).attr("href");
            Logger.verbose(this, "anime big postUrl:" + postUrl);
            img.setDownloadUrl(postUrl);
            img.setSavePath(filePath + File.separator + img.getName());
            list.add(img);
            Logger.verbose(this, img.toString());
        }
        if (callback != null) callback.onImagesLoaded(list);
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        // A failed request reports an empty list instead of an error, so callers always get
        // onImagesLoaded.
        if (callback != null) callback.onImagesLoaded(new ArrayList<ImageInfo>());
    }
}
