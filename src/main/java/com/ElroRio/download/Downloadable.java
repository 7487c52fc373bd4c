/*
 * Groups the three callback interfaces: progress events, a text speed reading and a bare failure
 * signal.
 */
package com.ElroRio.download;

/**
 * Callback types shared by the download classes.
 */
public interface Downloadable {

    interface DownloadListener {
        void onComplete();

        void onProgress(int progress);

        void onLength(int length);
    }

    interface SpeedProvider {
        String getSpeed();
    }

    interface FailureListener {
        void onFailure();
    }
}
