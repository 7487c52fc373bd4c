/*
 * Runs one GET on a new thread, reads the whole body as UTF-8 text, and hands the status and body
 * back to the main thread through a MainThreadHandler. Because the handler is bound to the main
 * looper, callbacks reach the UI thread whichever thread starts the request.
 */
package com.obvatec.http;

import com.ElroRio.util.MainThreadHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An asynchronous GET started by the constructor. The callback (which may be null) runs on the
 * main thread: OnResponse for any HTTP status, OnError when the request fails on the network.
 */
public class HttpRequest {
    public HttpRequest(final String url, final HttpCallback callback) {
        final MainThreadHandler handler = new MainThreadHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread, so the blocking connection and read stay off the
                    // UI thread.
                    final HttpResponse response = get(url);
                    handler.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.OnResponse(response);
                        }
                    });
                } catch (final IOException e) {
                    // Only IOException is caught; the message passed on is the exception's
                    // toString, which includes its class name.
                    e.printStackTrace();
                    handler.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.OnError(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    private static HttpResponse get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        HttpResponse response = new HttpResponse();
        // getResponseCode connects and sends the request; a 404 arrives here as a response, not as
        // an error.
        response.statusCode = conn.getResponseCode();
        // From 400 up the body is in the error stream, which may be null when the server sent
        // none, and then body stays unset.
        InputStream in = response.statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // server declared.
            response.body = out.toString("UTF-8");
        }
        conn.disconnect();
        return response;
    }

    /**
     * Both methods are called on the main thread.
     */
    public static interface HttpCallback {
        void OnResponse(HttpResponse response);

        void OnError(String message);
    }
}
