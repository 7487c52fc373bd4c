/*
 * Fetches a URL with OkHttp, resolving host names through HttpDnsResolver, and returns the body
 * text or the failure through a HttpRequest.ResponseCallback. Both outcomes are posted to the
 * Handler made in the constructor, so the callback runs on the thread that built this client
 * rather than on OkHttp's worker thread.
 */
package com.ElroRio.dns;

import android.os.Handler;
import android.util.Log;

import com.ElroRio.Core.AppCore;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DnsQueryClient {
    private Handler handler;

    /**
     * new Handler() binds to the current thread's Looper and throws if that thread has none, so
     * the client must be built on a Looper thread such as the main thread.
     */
    public DnsQueryClient() {
        handler = new Handler();
    }

    public void query(String dnsURL, final HttpRequest.ResponseCallback callback) {

        // A new client is built for each query; the resolver singleton is created from AppCore's
        // context on first use and reused afterwards.
        OkHttpClient client = new OkHttpClient.Builder().dns(HttpDnsResolver.getInstance(AppCore.getInstance().getContext())).build();

        final Request request = new Request.Builder().url(dnsURL).build();

        // enqueue runs the call on an OkHttp worker thread, so query returns at once and results
        // arrive only through the callback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.debug(getClass(), "OkHttp 请求异常" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Network-level errors report status 0 with the exception's message.
                        callback.onFailure(0, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body is handed to callback.onFailure.
                if (!response.isSuccessful() || body == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(response.code(), response.message());
                        }
                    });
                } else {
                    // The body is read to its end on the worker thread, in chunks of up to 4096
                    // bytes.
                    DataInputStream dataIs = new DataInputStream(body.byteStream());
                    byte[] buffer = new byte[4096];

                    int len = 0;
                    // The bytes are decoded once, after the last read, so a multi-byte character
                    // split across two reads stays whole.
                    final ByteArrayOutputStream builder = new ByteArrayOutputStream();
                    while ((len = dataIs.read(buffer)) != -1) {
                        builder.write(buffer, 0, len);
                    }
                    Log.d("OkHttpDns", "Response: " + builder.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // toString decodes the collected bytes with the platform default
                            // charset.
                            callback.onSuccess(builder.toString());
                        }
                    });
                }
            }
        });
    }

}
