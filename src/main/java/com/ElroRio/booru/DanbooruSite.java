/*
 * Turns each danbooru posts.json entry into an ImageInfo whose name comes from the preview URL's
 * file name, and places the thumbnail and saved file under the provider's per-site folders.
 */
package com.ElroRio.booru;

import com.ElroRio.animedb.R;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.imageviewer.ImageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DanbooruSite implements BooruSite {
    @Override
    public ImageInfo parseEntry(BooruDataProvider provider, JSONObject entry) throws JSONException {
        ImageInfo imageInfo = new ImageInfo();
        // getString throws if a key is missing; BooruDataProvider then skips this post only.
        imageInfo.setPreviewUrl(entry.getString("preview_file_url"));
        imageInfo.setDownloadUrl(entry.getString("file_url"));
        // Sharing uses large_file_url, while downloads use file_url.
        imageInfo.setShareUrl(entry.getString("large_file_url"));
        // The name is taken from the preview URL, so the cached thumbnail and the saved full file
        // share one file name in their two folders.
        imageInfo.setName(UrlUtils.fileNameFromUrl(imageInfo.getPreviewUrl()));
        imageInfo.setLocalThumb(provider.getCachePath() + "/" + imageInfo.getName());
        imageInfo.setSavePath(provider.getSavePath() + "/" + imageInfo.getName());
        return imageInfo;
    }

    @Override
    public String getSiteName() {
        return "danbooru";
    }

    @Override
    public String getPageUrl(int page) {
        // The page number is passed through unchanged, and the tags parameter limits results to
        // the safe rating.
        return "https://danbooru.donmai.us/posts.json?page=" + page + "&tags=Rating%3ASafe";
    }

    @Override
    public int getIconResId() {
        return R.drawable.favicon_danbooru;
    }
}
