/*
 * Contract for an image source: attached to a Context, it loads numbered pages of ImageInfo
 * through a ListCallback, creates a DownloadTask for an image and reports its name.
 * AccessDiniedException carries the refusal message.
 */
package com.ElroRio.imageviewer;

import android.content.Context;

import com.ElroRio.downloader.DownloadTask;

import java.util.List;

public interface ImagesDataProvider {

    public void loadPage(int page, ListCallback callback);

    public void attach(final Context context);

    public DownloadTask createDownloader(ImageInfo image);

    public String getSourceName();

    public interface ListCallback {
        public void onImagesLoaded(List<ImageInfo> images);
    }

    public static class AccessDiniedException extends Exception {
        private static final long serialVersionUID = -7816663551679002900L;

        public AccessDiniedException(String string) {
            super(string);
        }
    }
}
