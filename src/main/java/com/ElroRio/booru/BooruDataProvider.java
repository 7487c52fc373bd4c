/*
 * Supplies pages of image entries and started download tasks for one BooruSite to the image
 * viewer. loadPage builds the URL from the site and picks one of three fetch paths by site type: a
 * site that also implements BooruResponseParser gets an async HttpRequest with browser-style
 * headers and parses the body itself; DanbooruSite goes through DnsQueryClient once host overrides
 * are registered; any other site uses the com.obvatec HttpRequest. The last two paths pass a JSON
 * array body to parseResponse, which asks the site to turn each element into an ImageInfo. While
 * parsing, sites call back into getCachePath and getSavePath for per-site folders.
 */
package com.ElroRio.booru;

import android.content.Context;
import android.os.Handler;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.dns.DnsQueryClient;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.HostOverrides;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.net.KeyValueStore;
import com.ElroRio.util.Logger;
import com.obvatec.http.HttpResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooruDataProvider implements ImagesDataProvider {

    /**
     * Set only by attach; being weak, it does not keep the Context from being garbage collected.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Fixed at construction; it decides page URLs, entry parsing, folder names, the icon and which
     * fetch path loadPage takes.
     */
    private BooruSite site = null;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the provider, and construction on a thread without a Looper throws.
     */
    private Handler handler = new Handler();

    public BooruDataProvider(BooruSite site) {
        this.site = site;
    }

    /**
     * Passes this provider along so the site can ask it for the cache and save folders while
     * building each ImageInfo.
     */
    private ImageInfo parseEntry(JSONObject entry) throws JSONException {
        return site.parseEntry(this, entry);
    }

    /**
     * An entry that does not parse (a deleted or restricted post without its URLs) is skipped; a
     * body that is no array gives an empty list, never null.
     */
    private List<ImageInfo> parseResponse(HttpResponse ret) {
        List<ImageInfo> imageInfoList = new ArrayList<>();
        try {
            // A body that is not a JSON array throws here, before the loop, so the outer catch
            // returns the list still empty.
            JSONArray json = new JSONArray(ret.getBody());
            for (int i = 0; i < json.length(); i++) {
                // getJSONObject sits outside the inner try, so a non-object element ends the whole
                // loop through the outer catch, keeping what was added: for [post, 5, post] only
                // the first post is returned.
                JSONObject entry = json.getJSONObject(i);
                try {
                    imageInfoList.add(parseEntry(entry));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Logs the raw body so a non-JSON reply, such as an error page, can be inspected.
            Logger.verbose("err", ret.getBody());
            e.printStackTrace();
        }
        return imageInfoList;
    }


    @Override
    public DownloadTask createDownloader(ImageInfo imageInfo) {
        // The task is keyed by the download URL; its icons reuse the save path and local thumbnail
        // path the site set while parsing.
        DownloadTask task = TaskManager.getInstance().addTask(imageInfo.getDownloadUrl());
        task.setLargeIconPath(imageInfo.getSavePath());
        task.setIconPath(imageInfo.getLocalThumbPath());
        task.setIconResId(site.getIconResId());
        DownloadJob job = new DownloadJob(task, 1);
        // The job is attached as delegate before start() so it is in place when the task begins.
        task.setDelegate(job);
        task.start();
        return task;
    }

    @Override
    public String getSourceName() {
        return site.getSiteName();
    }

    @Override
    public void loadPage(int page, ListCallback callback) {
        // Page numbering is left to the site; SafebooruSite, for example, shifts it down by one.
        String url = site.getPageUrl(page);
        // This check runs before the DanbooruSite one, so a site implementing BooruResponseParser
        // always takes this path.
        if (site instanceof BooruResponseParser) {
            // Registered on every load, before the request is built, so the host override is in
            // place when the request connects.
            HostOverrides.addHost("konachan.com", "104.28.11.64:443");
            HttpRequest request = new HttpRequest(url);
            request.setHeader("Accept", "text/html")
                    .setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.100 Safari/537.36")
                    .setHeader("Cache-Control", "no-cache")
                    .setHeader("Connection", "keep-alive")
                    .enableCustomSsl()
                    .postAsync(new HttpRequest.ResponseCallback() {
                // Status and message are dropped; the caller only sees an empty list.
                @Override
                public void onFailure(int statusCode, String message) {
                    callback.onImagesLoaded(new ArrayList<ImageInfo>());
                }

                @Override
                public void onSuccess(String body) {
                    // The parser gets the whole body, so none of parseResponse's per-entry
                    // handling applies here.
                    List<ImageInfo> ret = ((BooruResponseParser) site).parseList(BooruDataProvider.this, body);
                    callback.onImagesLoaded(ret);
                }
            });
        } else if (site instanceof DanbooruSite) {
            // The overrides for the API host and its CDN host and the store entries are all added
            // before the query starts.
            HostOverrides.addHost("danbooru.donmai.us", "104.26.11.39");
            HostOverrides.addHost("cdn.donmai.us", "104.26.11.39");
            KeyValueStore.add("danbooru.donmai.us", "104.26.10.39");
            KeyValueStore.add("danbooru.donmai.us", "104.26.11.39");
            new DnsQueryClient().query(url, new HttpRequest.ResponseCallback() {
                @Override
                public void onFailure(int statusCode, String message) {
                    callback.onImagesLoaded(new ArrayList<ImageInfo>());
                }

                @Override
                public void onSuccess(String body) {
                    // The body is wrapped in a response marked 200 only so parseResponse can be
                    // reused; parseResponse reads nothing but the body.
                    HttpResponse response = new HttpResponse();
                    response.statusCode = 200;
                    response.body = body;
                    List<ImageInfo> ret = parseResponse(response);
                    callback.onImagesLoaded(ret);
                }
            });
        } else {
            new com.obvatec.http.HttpRequest(url, new com.obvatec.http.HttpRequest.HttpCallback() {
                // An error hands back an empty list too.
                @Override
                public void OnError(String err) {
                    callback.onImagesLoaded(new ArrayList<ImageInfo>());
                }

                @Override
                public void OnResponse(HttpResponse ret) {
                    List<ImageInfo> list = parseResponse(ret);
                    callback.onImagesLoaded(list);
                }
            });
        }

    }

    @Override
    public void attach(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns the cache path, used for local thumbnails.
     */
    public String getCachePath() {
        // A new resolver is built on each call from the application-wide context rather than the
        // attached one, and sites call this once per parsed entry.
        StoragePathResolver resolver = new StoragePathResolver(AppCore.getInstance().getContext());
        return resolver.getCachePath(site.getSiteName());
    }

    /**
     * Same resolver, but the file folder for the site name, where downloads are saved.
     */
    public String getSavePath() {
        StoragePathResolver resolver = new StoragePathResolver(AppCore.getInstance().getContext());
        return resolver.getFilePath(site.getSiteName());
    }
}
