/*
 * Supplies e-shuushuu.net images: loadPage fetches a listing page, wraps the body in a response
 * with status 200, and passes it to OnResponse. OnResponse cuts out the part between the
 * pagination block and the footer, collects image links with a regex, and keeps only site image
 * URLs and the spoiler placeholder. It then pairs each thumbnail with a full image into an
 * ImageInfo. createDownloader downloads an item's full image directly, and attach must run first
 * because storage paths come from the attached context.
 */
package com.ElroRio.animepic;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.net.HttpRequest.ResponseCallback;
import com.ElroRio.download.DownloadJob;
import com.obvatec.http.HttpResponse;
import com.obvatec.http.HttpRequest.HttpCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EShuushuuProvider implements ImagesDataProvider, HttpCallback {
    private Context context = null;
    private ListCallback callback = null;

    @Override
    public void OnResponse(HttpResponse result) {

        if (result.getStatusCode() == 200) {
            // extractBetween returns an empty string when either marker is missing, which yields
            // no links and an empty list.
            String html = new PageFetcher().extractBetween(result.getBody(), "<div class=\"pagination\">", "<p id=\"footer\">");
            List<String> imgLinks = findImageLinks(html);

            // Iterates backwards so that removing an element does not shift the ones still to be
            // checked.
            for (int i = imgLinks.size() - 1; i >= 0; i--) {
                if (!imgLinks.get(i).startsWith("https://e-shuushuu.net/images/") && !imgLinks.get(i).startsWith
                        ("https://e-shuushuu.net/common/image/status/spoiler.png"))
                    imgLinks.remove(i);
            }
            List<ImageInfo> list = new ArrayList<>();
            ImageInfo imageInfo = null;
            // Links are paired in page order. A thumbnail or spoiler link sets the preview,
            // another /images/ link sets the download URL, and once both are set the item is
            // emitted and a new one begun. For example, thumbs/a.jpg followed by images/a.jpg
            // yields one item, while a second thumbnail before any full image overwrites the first
            // preview.
            for (int i = 0; i < imgLinks.size(); i++) {
                String url = imgLinks.get(i);
                if (url.startsWith("https://e-shuushuu.net/images/thumbs/") || imgLinks.get(i).startsWith
                        ("https://e-shuushuu.net/common/image/status/spoiler.png")) {
                    if (imageInfo == null)
                        imageInfo = new ImageInfo();
                    imageInfo.setPreviewUrl(url);
                    imageInfo.setLocalThumb(getStorageDir() + "/" + imageInfo.getName());
                } else {
                    if (url.startsWith("https://e-shuushuu.net/images/")) {
                        if (imageInfo == null)
                            imageInfo = new ImageInfo();

                        imageInfo.setDownloadUrl(url);
                        imageInfo.setSavePath(new StoragePathResolver(context).getFilePath(getSourceName()) + "/" +
                                UrlUtils.fileNameFromUrl(imageInfo
                                .getDownloadUrl()));

                        imageInfo.setShareUrl(imageInfo.getDownloadUrl());
                    }
                }

                if (imageInfo == null)
                    continue;
                if (!imageInfo.getPreviewUrl().isEmpty() && !imageInfo.getDownloadUrl().isEmpty()) {
                    list.add(imageInfo);
                    imageInfo = null;
                }
            }

            // Reached only for status 200; any other status reports nothing to the callback.
            callback.onImagesLoaded(list);
        }
    }

    @Override
    public DownloadTask createDownloader(ImageInfo img) {
        DownloadTask task = TaskManager.getInstance().addTask(img.getDownloadUrl());
        task.setLargeIconPath(img.getSavePath());
        task.setIconPath(img.getLocalThumbPath());
        task.setIconResId(R.drawable.favicon_eshunshun);
        // The stored URL already points at the image file, so the job is attached and started at
        // once with no page fetch.
        task.setDelegate(new DownloadJob(task));
        task.start();
        return task;

    }

    @Override
    public String getSourceName() {
        return "e-shunshun";
    }

    @Override
    public void OnError(String message) {
    }


    protected List<String> findImageLinks(String str) {
        List<String> ret = new ArrayList<>();
        Pattern p = Pattern.compile("/\"?(.*?)(\"|>|\\s+)");
        Matcher m = p.matcher(str);

        while (m.find()) {
            String subStr = m.group().replace("\"", "");
            if(subStr.endsWith(".jpg")||subStr.endsWith(".jpeg")||subStr.endsWith(".png"))
            ret.add("https://e-shuushuu.net" + subStr);
        }
        return ret;
    }

    @Override
    public void loadPage(int page, ListCallback callback) {
        this.callback = callback;
        new HttpRequest("https://e-shuushuu.net/?page="+page).getAsync(new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                HttpResponse r = new HttpResponse();
                r.statusCode = 200;
                r.body = s;
                OnResponse(r);
            }

            @Override
            public void onFailure(int i, String s) {

            }
        });
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    /**
     * Thumbnails are cached under the same folder name that getSourceName returns.
     */
    public String getStorageDir() {
        return new StoragePathResolver(context).getCachePath("e-shunshun");
    }
}
