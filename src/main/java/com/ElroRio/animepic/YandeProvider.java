/*
 * Loads listing pages from an image board and turns each post into a YandePost with preview,
 * download, thumbnail and save paths. loadPage stores the callback in a field and sends the
 * request with this object as the response handler, so onSuccess or onFailure answers through
 * whichever callback was stored last. A second load issued before the first returns replaces the
 * callback for both responses. createDownloader registers the item with the shared task manager
 * and starts it at once.
 */
package com.ElroRio.animepic;

import android.content.Context;
import android.os.Handler;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.HostOverrides;
import com.ElroRio.net.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class YandeProvider implements HttpRequest.ResponseCallback, ImagesDataProvider {
    private PageFetcher resultHolder = new PageFetcher();
    private Handler handler = new Handler();
    private ListCallback callback = null;
    private Context context;

    public YandeProvider(Context context) {
        this.context = context;
    }

    @Override
    public com.ElroRio.downloader.DownloadTask createDownloader(final ImageInfo item) {
        final com.ElroRio.downloader.DownloadTask task = com.ElroRio.downloader.TaskManager.getInstance().addTask(item.getDownloadUrl());
        task.setLargeIconPath(item.getSavePath());
        task.setIconPath(item.getLocalThumbPath());
        task.setIconResId(R.drawable.favicon_yande);
         // Start is called every time, even when addTask hands back an existing task.
         task.setDelegate(new DownloadJob(task,1));
         task.start();
        return task;

    }

    @Override
    public String getSourceName() {
        return "yande";
    }



    @Override
    public void loadPage(int page,final ListCallback callback) {
        this.callback = callback;
        // Every page is fetched with the rating:s tag, with the colon URL-encoded as %3A, so the
        // page number is the only variable part.
        String url = "https://yande.re/post?page=" + page + "&tags=rating%3As";
        HostOverrides.addHost("yande.re", "188.165.205.120");
        new com.ElroRio.net.HttpRequest(url).setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.101 Safari/537.36").getAsync(this);
    }

    public class YandePost extends ImageInfo {
        /**
         * Resolution text taken from the post's directlink-res element; it is "0" until set.
         */
        private String resolution = "0";

        public void setResolution(String text) {
            resolution = text;
        }
    }

    @Override
    public void onFailure(int code, String message) {
        // On failure the caller is still answered, with an empty list, so it always gets a reply
        // for this request.
        callback.onImagesLoaded(new ArrayList<ImageInfo>());
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(String body) {
        List<ImageInfo> list = new ArrayList<>();
        // A page without the "post-list-posts" element makes docEle null and delivers an empty
        // list.
        Element docEle = Jsoup.parse(body).getElementById("post-list-posts");
         // Each li needs an img, at least two anchors and a directlink-res element. If any of them
         // is missing, get throws, the catch drops that post and the loop goes on with the rest.
         if(docEle!=null)for(Element ele:docEle.getElementsByTag("li")){
             try{
                 YandePost item = new YandePost();
                 item.setPreviewUrl(ele.getElementsByTag("img").get(0).attr("src"));
                 // The download URL comes from the second anchor; the first anchor is not used.
                 item.setDownloadUrl(ele.getElementsByTag("a").get(1).attr("href"));
                 item.setLocalThumb(new StoragePathResolver(context).getCachePath("yande")+"/"+ item.getName());
                 item.setSavePath(new StoragePathResolver(context).getFilePath("yande")+"/"+item.getName());
                 item.setShareUrl(item.getDownloadUrl());
                 item.setResolution(ele.getElementsByClass("directlink-res").get(0).text());
                 list.add(item);
             }catch(Exception ignored){}
         }
        callback.onImagesLoaded(list);
    }
}
