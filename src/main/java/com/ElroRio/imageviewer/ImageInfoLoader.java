package com.ElroRio.imageviewer;

/**
 * Loads an image's details asynchronously and reports to the callback when they are ready.
 */
public interface ImageInfoLoader {
    void loadImage(ImageInfo info, Callback callback);

    interface Callback {
        /**
         * Receives the filled-in info once the asynchronous load has finished.
         */
        void onItemReady(ImageInfo info);
    }
}
