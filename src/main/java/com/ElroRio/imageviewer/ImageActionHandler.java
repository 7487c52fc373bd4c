package com.ElroRio.imageviewer;

/**
 * Loads an image asynchronously and reports to the callback when it is ready.
 */
public interface ImageActionHandler {
    void loadImage(ImageInfo info, Callback callback);

    interface Callback {
        void onItemReady(ImageInfo info);
    }
}
