/*
 * Loads a listing page from an image site, builds ImageInfo items from the thumbnail grid and
 * creates started download tasks for them. loadPage stores the callback that onSuccess and
 * onFailure answer, and both skip delivery while no callback has been stored. Thumbnail and save
 * directories come from StoragePathResolver using the context set by attach, which is the only
 * place the context is assigned.
 */
package com.ElroRio.animepic;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class ZerochanProvider implements HttpRequest.ResponseCallback, ImagesDataProvider{
    private Context context = null;
    private ListCallback callback = null;

    @Override
    public com.ElroRio.downloader.DownloadTask createDownloader(final ImageInfo item){
        Logger.verbose(this,item.getDownloadUrl());
        final com.ElroRio.downloader.DownloadTask task = com.ElroRio.downloader.TaskManager.getInstance().addTask(item.getDownloadUrl());
        task.setLargeIconPath(item.getSavePath());
        task.setIconPath(item.getLocalThumbPath());
        task.setIconResId(R.drawable.favicon_zerochan);
        // The task gets a DownloadJob delegate and is started on every call, including when
        // addTask returns an existing task.
        task.setDelegate(new DownloadJob(task));
        task.start();
        return task;
    }

    @Override
    public String getSourceName() {
        return "zerochan";
    }


    @Override
    public void loadPage(int page,final ListCallback callback) {
        this.callback = callback;
        String url = "http://www.zerochan.net/?p=" + page;
        // The Referer header is set to the requested page itself.
        new com.ElroRio.net.HttpRequest(url).setHeader("Referer", url).setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.101 Safari/537.36").getAsync(this);

    }

    @Override
    public void onFailure(int code, String message) {
        // On failure an empty list still answers the caller, if one is stored.
        if(callback!=null)callback.onImagesLoaded(new ArrayList<ImageInfo>());
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(String body) {
        List<ImageInfo> ret = new ArrayList<>();
        String thumbDir = new StoragePathResolver(context).getCachePath("zerochan");
        String saveDir = new StoragePathResolver(context).getFilePath("zerochan");
        try {
            Element thumbs = Jsoup.parse(body).getElementById("thumbs2");
            // Walks li, then anchors with href, then children with src; text nodes and other
            // markup are skipped by the attribute checks. A page without thumbs2 gives no items.
            if (thumbs != null) for (Node li : thumbs.childNodes()) {
                for (Node anchor : li.childNodes()) {
                    if (!anchor.hasAttr("href")) continue;
                    for (Node img : anchor.childNodes()) {
                        if (!img.hasAttr("src")) continue;
                        String previewUrl = img.attr("src");
                        ImageInfo item = new ImageInfo(previewUrl);
                        item.setLocalThumb(thumbDir+File.separator+item.getName());
                        // The full-size link comes from renaming the size segment:
                        // .../name.240.123.jpg becomes .../name.full.123.jpg. A preview without
                        // ".240." keeps its own URL as the download URL.
                        item.setDownloadUrl(previewUrl.replace(".240.", ".full."));
                        item.setSavePath(saveDir+File.separator+item.getName());
                        ret.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error is rethrown with the full response body in the message, so the
            // callback receives nothing for this page.
            throw new RuntimeException("Zerochan解析结果时异常:" + body,e);
        }
        if(callback!=null)callback.onImagesLoaded(ret);
    }
}
