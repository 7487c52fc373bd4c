/*
 * Deprecated type extending TaskController. Its nested ProgressListener only redeclares the three
 * Downloadable.DownloadListener callbacks, unchanged.
 */
package com.ElroRio.downloader;

import com.ElroRio.download.Downloadable;
import com.ElroRio.download.TaskController;

@Deprecated
public interface DownloadListener extends TaskController {

    interface ProgressListener extends Downloadable.DownloadListener {

        @Override
        void onComplete();

        @Override
        void onProgress(int progress);

        @Override
        void onLength(int length);
    }
}
