/*
 * Builds safebooru thumbnail and image URLs from each post's directory and image fields instead of
 * reading URLs from the JSON, and names the local files from the image URL's file name. Page URLs
 * ask for forty posts per request.
 */
package com.ElroRio.booru;

import com.ElroRio.animedb.R;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.imageviewer.ImageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SafebooruSite implements BooruSite {

    public String getBaseUrl(){
        return "https://safebooru.org";
    }

    @Override
    public ImageInfo parseEntry(BooruDataProvider provider, JSONObject entry) throws JSONException {
        String dir = entry.getString("directory");
        String file = entry.getString("image");
        // Keeps the text before the first dot: "abc.png" gives "abc", "a.b.png" gives "a", and a
        // name with no dot is kept whole.
        String filename = file.split("\\.")[0];

        ImageInfo imageInfo = new ImageInfo();
        // The thumbnail always ends in .jpg, whatever extension the image itself has.
        imageInfo.setPreviewUrl(getBaseUrl() + "/thumbnails/" + dir + "/thumbnail_" + filename + ".jpg");
        imageInfo.setDownloadUrl(getBaseUrl() + "/images/" + dir + "/" + file);
        imageInfo.setShareUrl(imageInfo.getDownloadUrl());
        // Named from the download URL, so the name keeps the image's real extension.
        imageInfo.setName(UrlUtils.fileNameFromUrl(imageInfo.getDownloadUrl()));
        imageInfo.setLocalThumb(provider.getCachePath() + "/" + imageInfo.getName());
        imageInfo.setSavePath(provider.getSavePath() + "/" + imageInfo.getName());
        return imageInfo;
    }

    @Override
    public String getSiteName() {
        return "safebooru";
    }

    @Override
    public String getPageUrl(int page) {
        // pid is the page number minus one, so loadPage page 1 requests pid=0.
        return "https://safebooru.org/index.php?page=dapi&s=post&q=index&json=1&limit=40&pid=" + (page - 1);
    }

    @Override
    public int getIconResId() {
        return R.drawable.favicon_safebooru;
    }
}
