/*
 * Serves konachan in two ways: parseEntry maps one JSON post to an ImageInfo, and parseList, which
 * BooruDataProvider prefers because this class implements BooruResponseParser, decodes the whole
 * body into KonachanEntity objects first. Both derive the name and local paths from the raw
 * preview URL, copy the raw file URL as the share URL, and only then force https on the preview
 * and download URLs. Page URLs filter to the safe rating, twenty posts a page.
 */
package com.ElroRio.booru;

import com.ElroRio.animedb.R;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.util.LegacyJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KonachanSite implements BooruSite, BooruResponseParser {

    // Forces the https scheme; other relative forms become an empty string
    private String normalizeUrl(String url) {
        if (!url.startsWith("https://")) {
            String addProtocal = url.startsWith("//") ? "https:" + url : "";
            addProtocal = url.startsWith("http:") ? url.replace("http", "https") : addProtocal;
            return addProtocal;
        } else {
            return url;
        }
    }

    @Override
    public ImageInfo parseEntry(BooruDataProvider provider, JSONObject entry) throws JSONException {
        // getString throws when the key is missing, so one incomplete post throws out of this
        // method.
        String previewUrl = entry.getString("preview_url");
        ImageInfo imageInfo = new ImageInfo(previewUrl);
        imageInfo.setDownloadUrl(entry.getString("file_url"));
        imageInfo.setLocalThumb(provider.getCachePath() + "/" + imageInfo.getName());
        imageInfo.setSavePath(provider.getSavePath() + "/" + imageInfo.getName());
        // Taken before normalization, so sharing keeps the file URL exactly as the site sent it.
        imageInfo.setShareUrl(imageInfo.getDownloadUrl());
        // Normalizing after the name and paths were set keeps those independent of the scheme
        // rewrite.
        imageInfo.setPreviewUrl(normalizeUrl(imageInfo.getPreviewUrl()));
        imageInfo.setDownloadUrl(normalizeUrl(imageInfo.getDownloadUrl()));
        return imageInfo;
    }

    @Override
    public String getSiteName() {
        return "konachan";
    }

    @Override
    public String getPageUrl(int page) {
        return "https://konachan.com/post.json?tags=%20rating:safe&limit=20&page=" + page;
    }

    @Override
    public List<ImageInfo> parseList(BooruDataProvider provider, String body) {
        List<ImageInfo> imageInfoList;
        try {
            JSONArray jsonArray = new JSONArray(body);
            // Any JSONException here or in the loop discards the whole page, unlike parseResponse,
            // which keeps the entries parsed before a failure.
            List<KonachanEntity> data = LegacyJsonParser.fromJsonList(jsonArray, KonachanEntity.class);
            imageInfoList = new ArrayList<>();
            for (KonachanEntity entry : data) {

                ImageInfo imageInfo = new ImageInfo(entry.getPreview_url());
                imageInfo.setDownloadUrl(entry.getFile_url());
                imageInfo.setLocalThumb(provider.getCachePath() + "/" + imageInfo.getName());
                imageInfo.setSavePath(provider.getSavePath() + "/" + imageInfo.getName());
                imageInfo.setShareUrl(imageInfo.getDownloadUrl());
                imageInfo.setPreviewUrl(normalizeUrl(imageInfo.getPreviewUrl()));
                imageInfo.setDownloadUrl(normalizeUrl(imageInfo.getDownloadUrl()));
                imageInfoList.add(imageInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty list is returned on failure, so callers get no null from this method.
            imageInfoList = new ArrayList<>();
        }
        return imageInfoList;
    }

    @Override
    public int getIconResId() {
        return R.drawable.favicon_konachan;
    }
}
