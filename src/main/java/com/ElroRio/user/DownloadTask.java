/*
 * Downloads a URL to a local file on a new thread and reports completion through a callback run on
 * the thread that called start(). start creates the Handler before launching the thread, so it
 * must be called from a thread with a Looper, and run posts to that handler once the file is
 * written. Only a 200 response with a body leads to onComplete; other codes and I/O exceptions end
 * the task without a callback.
 */
package com.ElroRio.user;

import android.os.Handler;
import android.text.TextUtils;

import com.ElroRio.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {
    private String url;
    private String cookie;
    private String referer;
    private String savePath;
    /**
     * Stays -1 until run gets an answer from the server.
     */
    private int responseCode = -1;
    private int contentLength = -1;
    private DownloadCallback callback;
    private Handler handler;

    public DownloadTask(String url, String savePath, DownloadCallback callback) {
        this.url = url;
        this.savePath = savePath;
        this.callback = callback;
    }

    public void start() {
        // The Handler binds to the calling thread's Looper, and onComplete later runs there.
        handler = new Handler();
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            if (!TextUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (!TextUtils.isEmpty(referer)) {
                connection.setRequestProperty("Referer", referer);
            }

            // getResponseCode sends the request and waits for the status line.
            responseCode = connection.getResponseCode();
            contentLength = connection.getContentLength();
            Logger.verbose(this, "responseCode=" + responseCode);

            InputStream is = null;
            if (responseCode == 200) {
                is = connection.getInputStream();
            }
            if (is != null) {
                FileOutputStream fos = new FileOutputStream(savePath);
                byte[] buffer = new byte[1024];
                int len = 0;
                int sum = 0;
                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    sum += len;
                }
                is.close();
                fos.close();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                });
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface DownloadCallback {
        void onComplete();
    }
}
