/*
 * Downloads a file to a local path with a pixiv.net referer, after mapping the host i.pximg.net to
 * a fixed address through HostOverrides. downloadThen also runs a callback once the download
 * completes.
 */
package com.ElroRio.pixiv.api;

import android.os.Handler;

import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.net.HostOverrides;
import com.ElroRio.net.HttpRequest;

public class ImageDownloader {
    public void download(String url,String path){
        HostOverrides.addHost("i.pximg.net","210.140.92.141");
        new HttpRequest(url).downloadWithReferer(path, "http://www.pixiv.net/");
    }

    public void downloadThen(String url,String path,Runnable run){
        HostOverrides.addHost("i.pximg.net","210.140.92.141");
        // Created on the calling thread, which therefore needs a Looper; the completion callback
        // runs on that thread, and a null run is skipped.
        final Handler handler = new Handler();
        HttpRequest req = new HttpRequest(url);
        req.download(path, "http://www.pixiv.net/", new DownloadListener.ProgressListener() {
            @Override
            public void onLength(int len) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(run!=null)run.run();
                    }
                });
            }
        });
    }
}
