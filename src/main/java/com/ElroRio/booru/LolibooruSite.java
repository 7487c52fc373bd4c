/*
 * Maps each lolibooru post to an ImageInfo built from the raw preview URL, using file_url for both
 * downloading and sharing, with the URLs kept exactly as sent.
 */
package com.ElroRio.booru;

import com.ElroRio.animedb.R;
import com.ElroRio.imageviewer.ImageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LolibooruSite implements BooruSite{
    @Override
    public ImageInfo parseEntry(BooruDataProvider provider, JSONObject entry) throws JSONException {
        String previewUrl = entry.getString("preview_url");
        ImageInfo imageInfo = new ImageInfo(previewUrl);
        imageInfo.setDownloadUrl(entry.getString("file_url"));
        imageInfo.setLocalThumb(provider.getCachePath() + "/" + imageInfo.getName());
        imageInfo.setSavePath(provider.getSavePath() + "/" + imageInfo.getName());
        imageInfo.setShareUrl(imageInfo.getDownloadUrl());
        // Unlike KonachanSite, no scheme normalization is applied, so relative or http URLs pass
        // through as they are.
        return imageInfo;
    }

    @Override
    public String getSiteName() {
        return "lolibooru";
    }

    @Override
    public String getPageUrl(int page) {
        // The page number goes in unchanged; each page asks for fifteen safe-rated posts.
        return "https://lolibooru.moe/post/index.json?tags=rating:s&limit=15&page=" + page;
    }

    @Override
    public int getIconResId() {
        return R.drawable.favicon_lolibooru;
    }
}
