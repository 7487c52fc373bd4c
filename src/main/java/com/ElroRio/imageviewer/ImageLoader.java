/*
 * Fetches an image's preview into its local thumbnail file on a background thread, then hands the
 * ImageInfo to a LoadCallback. start creates a Handler on the calling thread, so that thread needs
 * a Looper, and runs loadImage on a new thread. Results are then posted back through that Handler.
 * An existing thumbnail file skips the download. Calling loadImage directly leaves the handler
 * null, so the callback runs on the caller's thread.
 */
package com.ElroRio.imageviewer;

import android.os.Handler;

import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.net.HostOverrides;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.util.Logger;

import java.io.File;

public class ImageLoader {
    private Handler handler;
    private ImageInfo image;
    private LoadCallback callback;

    public ImageLoader(ImageInfo image) {
        super();
        Logger.verbose(this, image.getPreviewUrl());
        this.image = image;
    }

    private void notifyCallback() {
        // With no callback set, the notification is dropped.
        if (callback != null)
            if (handler == null) {
                callback.onImageReady(image);
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            callback.onImageReady(image);
                            // Once the callback has run on the handler's thread, the loader's
                            // references are cleared.
                            callback = null;
                            handler = null;
                            image = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
    }

    public void start() {
        // Created here so it binds to the caller's Looper before the worker thread starts.
        handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadImage();
            }
        });
        t.start();
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public void loadImage() {
        String previewUrl = image.getPreviewUrl();
        String localPath = image.getLocalThumbPath();
        // The thumbnail file's existence serves as the cache check; its contents are not
        // validated.
        if ((new File(localPath)).exists()) {
            notifyCallback();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Overrides for two hosts are registered before every download; the request then
            // streams the preview URL into localPath.
            HostOverrides.addHost("assets.yande.re", "188.165.205.120");
            HostOverrides.addHost("files.yande.re", "51.77.247.63");
            (new HttpRequest(previewUrl)).enableCustomSsl().download(localPath, image.getDetailUrl(), new DownloadListener.ProgressListener() {

                @Override
                public void onComplete() {
                    // Only completion notifies; progress and length reports are ignored.
                    notifyCallback();
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onLength(int length) {
                }
            });
        }
    }

    public static interface LoadCallback {
        public abstract void onImageReady(ImageInfo imageinfo);
    }
}
