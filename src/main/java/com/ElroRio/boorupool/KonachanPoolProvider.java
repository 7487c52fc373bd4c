/*
 * Loads Konachan pools in two steps: a paged list of pools, then the images of the one pool chosen
 * through setPool. Each load sends an asynchronous POST with HttpRequest, parses the JSON reply in
 * onSuccess and hands the result to the caller's callback. If the JSON cannot be parsed, the error
 * is printed and the callback is not called. setPool must run before the image loadPage, because
 * the image URL is built from the stored pool's id. While KONACHAN_POOLS is locked, asking for a
 * list page above 2 throws NoPermissionExcepiton before any request is sent.
 */
package com.ElroRio.boorupool;

import android.content.Context;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.booru.BooruDataProvider;
import com.ElroRio.booru.KonachanSite;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KonachanPoolProvider extends BooruDataProvider implements PoolProvider {

    /**
     * The pool whose images the image loadPage fetches; it is null until setPool stores one.
     */
    private PoolInfo pool = null;

    public KonachanPoolProvider(Context context) {
        super(new KonachanSite());
        attach(context);
    }

    @Override
    public String getSourceName() {
        // Differs from the yande provider's "yande_pools", so the two pool sources report distinct
        // names.
        return "konachan_pools";
    }

    @Override
    public void loadPage(int page, final PoolListCallback callback) throws Permission.NoPermissionExcepiton {
        // pages past the second need the unlocked permission
        if (page>2&& Permission.UnitPermission.KONACHAN_POOLS.isLocked())throw new Permission.NoPermissionExcepiton(Permission.UnitPermission.KONACHAN_POOLS);
        // Pages count from 1, because PoolListActivity starts at 1 and adds one for each further
        // request.
        String url = "https://konachan.net/pool.json?page=" + page;
        Logger.verbose(this, "list列表获取。");
        new HttpRequest(url)
                .postAsync(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            List<PoolInfo> poolDataList = new ArrayList<>();
                            // The reply must be a JSON array of pool objects; each element becomes
                            // a PoolInfo through its JSON constructor.
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                poolDataList.add(new PoolInfo(object));
                            }
                            Logger.verbose("KonachanPoolProvider", "" + poolDataList.size());
                            // The whole page goes to the callback in one call; an empty array
                            // gives an empty list.
                            callback.onPoolsLoaded(poolDataList);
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
    public void loadPage(int page, final ImagesDataProvider.ListCallback callback) {
        // All of a pool's posts arrive in one reply, so only page 1 sends a request; every other
        // page is answered at once with an empty list.
        if (page != 1) {
            callback.onImagesLoaded(new ArrayList<ImageInfo>());
            return;
        }
        // The pool id is followed by an encoded space and a rating term; for example, id 123 gives
        // show.json?id=123%20rating:s.
        String url = "https://konachan.com/pool/show.json?id=" + pool.id + "%20rating:s";
        new HttpRequest(url)
                .postAsync(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        List<ImageInfo> imageLists = new ArrayList<>();
                        try {
                            JSONObject json = new JSONObject(response);

                            JSONArray ja = json.getJSONArray("posts");


                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject file = ja.getJSONObject(i);
                                ImageInfo imageInfo = new ImageInfo("https:"+file.optString("preview_url"));
                                // The local thumbnail goes under the cache path and the full image
                                // under the save path, keyed by the image name.
                                imageInfo.setLocalThumb(getCachePath() + File.separator + imageInfo.getName());
                                imageInfo.setSavePath(getSavePath() + File.separator + imageInfo.getName());
                                imageInfo.setDownloadUrl("https:"+file.optString("file_url"));
                                if (imageInfo.getPreviewUrl().startsWith("http:"))
                                    imageInfo.setPreviewUrl(imageInfo.getPreviewUrl().replace("http", "https"));
                                if (imageInfo.getDownloadUrl().startsWith("http:"))
                                    imageInfo.setDownloadUrl(imageInfo.getDownloadUrl().replace("http", "https"));
                                // Only posts whose rating is exactly "s" are kept. A post without
                                // a rating gets "" from optString and is dropped, though it is
                                // still built and logged.
                                if (file.optString("rating").equals("s")) imageLists.add(imageInfo);
                                Logger.verbose(this, imageInfo.toString());
                            }
                            Logger.verbose("KonachanPoolProvider", imageLists.size() + "image");
                            // The callback is called once with the filtered list, which may be
                            // empty if no post has rating "s".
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
