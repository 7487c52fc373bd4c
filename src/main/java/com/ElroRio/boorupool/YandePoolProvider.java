/*
 * Loads yande.re pools in two steps: a paged list of pools, then the images of the pool chosen
 * with setPool. Both requests are asynchronous POSTs with HttpRequest and carry the same
 * User-Agent and Connection headers. Replies are parsed in onSuccess and passed to the caller's
 * callback; a JSON error or a failed request only logs, and the callback is not called. setPool
 * must come before the image loadPage, which builds its URL from the pool's id. While YANDE_POOLS
 * is locked, list pages above 2 throw NoPermissionExcepiton before any request is sent. Image
 * thumbnails and saved files go under StoragePathResolver paths for "yande".
 */
package com.ElroRio.boorupool;

import android.content.Context;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animepic.YandeProvider;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class YandePoolProvider extends YandeProvider implements PoolProvider {
    private PoolInfo pool = null;
    /**
     * Kept so that a StoragePathResolver can be built for each image's local paths.
     */
    private Context context;

    YandePoolProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getSourceName() {
        return "yande_pools";
    }

    @Override
    public void loadPage(int page, final PoolListCallback callback) throws Permission.NoPermissionExcepiton {
        // pages past the second need the unlocked permission
        if (page > 2 && Permission.UnitPermission.YANDE_POOLS.isLocked())
            throw new Permission.NoPermissionExcepiton(Permission.UnitPermission.YANDE_POOLS);
        // Adds a tags term, rating%3As, which decodes to rating:s, to the list request; the image
        // load also filters posts by rating separately.
        String url = "https://yande.re/pool.json?page=" + page + "&tags=rating%3As";
        Logger.verbose(this, "list列表获取。" + url);
        // The same two headers are set again on the image request below.
        new HttpRequest(url)
                .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.1" +
                        "(KHTML, like Gecko) Chrome/21.0.1180.89 Safari/537.1")
                .setHeader("Connection", "keep-alive")
                .postAsync(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            Logger.verbose("YanderePoolProvider", "请求成功!");
                            List<PoolInfo> poolDataList = new ArrayList<>();
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Each element of the reply array becomes one PoolInfo, read with
                                // optString so that missing keys become empty strings.
                                poolDataList.add(new PoolInfo(object));
                            }
                            Logger.verbose("YanderePoolProvider", "" + poolDataList.size());
                            // One callback call per page; an empty array gives an empty list.
                            callback.onPoolsLoaded(poolDataList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String reason) {
                        // Only logged; the caller's callback never runs, so the list gets no new
                        // rows for this page.
                        Logger.verbose("YanderePoolProvider", "请求失败!");
                    }
                });
    }

    @Override
    public void loadPage(int page, final ImagesDataProvider.ListCallback callback) {
        // A pool's posts arrive in one reply, so every page other than 1 is answered at once with
        // an empty list.
        if (page != 1) {
            callback.onImagesLoaded(new ArrayList<ImageInfo>());
            return;
        }

        // For example, pool id 77 gives show.json?id=77%20rating:s.
        String url = "https://yande.re/pool/show.json?id=" + pool.id + "%20rating:s";
        new HttpRequest(url)
                .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.1" +
                        "(KHTML, like Gecko) Chrome/21.0.1180.89 Safari/537.1")
                .setHeader("Connection", "keep-alive")
                .postAsync(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        List<ImageInfo> imageLists = new ArrayList<>();
                        try {
                            JSONObject json = new JSONObject(response);

                            JSONArray ja = json.getJSONArray("posts");


                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject file = ja.getJSONObject(i);
                                // The preview URL is used as received, unlike the Konachan
                                // provider, which puts "https:" in front; only values starting
                                // with "http:" are changed below.
                                ImageInfo imageInfo = new ImageInfo(file.optString("preview_url"));
                                // A new resolver is made for each path; the thumbnail goes under
                                // the cache path and the file under the file path, both named by
                                // the image name.
                                imageInfo.setLocalThumb(new StoragePathResolver(context).getCachePath("yande")+"/"+imageInfo.getName());
                                imageInfo.setSavePath(new StoragePathResolver(context).getFilePath("yande")+"/"+imageInfo.getName());
                                imageInfo.setDownloadUrl(file.optString("file_url"));
                                if (imageInfo.getPreviewUrl().startsWith("http:"))
                                    imageInfo.setPreviewUrl(imageInfo.getPreviewUrl().replace("http", "https"));
                                if (imageInfo.getDownloadUrl().startsWith("http:"))
                                    imageInfo.setDownloadUrl(imageInfo.getDownloadUrl().replace("http", "https"));
                                // Only posts rated exactly "s" are kept; a post without a rating
                                // reads as "" and is dropped after it has been logged.
                                if (file.optString("rating").equals("s")) imageLists.add(imageInfo);
                                Logger.verbose(this, imageInfo.toString());
                            }
                            Logger.verbose("YanderePoolProvider", imageLists.size() + "image");
                            // Called once with the filtered list, which is empty if no post has
                            // rating "s".
                            callback.onImagesLoaded(imageLists);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String reason) {

                    }
                });


    }

    @Override
    public void setPool(PoolInfo pool) {
        this.pool = pool;
    }
}
