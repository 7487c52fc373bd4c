package com.ElroRio.downloader;

import android.net.Uri;

public class UrlUtils {

    /**
     * Takes the text after the last "/" before the first "?" and up to that "?". Example:
     * "a/b/c.jpg?x=1/2" gives "c.jpg". With no "/", the whole text up to "?" is used.
     */
    public static String fileNameFromUrl(String url) {
        String fileName = "";
        int slashIndex = url.lastIndexOf("/");
        int queryIndex = url.indexOf("?");
        if (queryIndex != -1) {
            fileName = url.substring(url.lastIndexOf("/", queryIndex) + 1, queryIndex);
        } else {
            fileName = url.substring(slashIndex + 1);
        }
        return fileName;
    }

    /**
     * The host of the URL, e.g. "konachan.com"; "" when the URL has none.
     */
    public static String getSiteName(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }
}
