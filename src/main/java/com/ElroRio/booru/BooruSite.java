package com.ElroRio.booru;

import com.ElroRio.imageviewer.ImageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image board: how to build page URLs and turn one JSON post into an ImageInfo.
 */
public interface BooruSite {

    ImageInfo parseEntry(BooruDataProvider provider, JSONObject entry) throws JSONException;

    String getSiteName();

    String getPageUrl(int page);

    /**
     * Drawable shown for the site, also used as the download task icon.
     */
    int getIconResId();

}
