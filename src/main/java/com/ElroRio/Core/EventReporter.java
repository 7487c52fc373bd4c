/*
 * Builds a JSON event record and posts it to a URL, either on a new thread or on the calling one.
 * Callers fill params (top-level fields) and contentParams (fields nested under content) through
 * addParam and addContent. toJson rebuilds the payload from both maps on each call, and postData
 * sends it and stores the reply body in response, which the response callback turns into an
 * ApiResponse.
 */
package com.ElroRio.Core;

import com.ElroRio.net.SyncHttpClient;
import com.ElroRio.util.Logger;
import com.ElroRio.util.MainThreadHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> contentParams = new HashMap<>();
    private String response = new String();
    private String url = new String();
    private String userId = new String();
    private String eventName = new String();
    private JSONObject payload = null;
    private ResponseCallback callback = null;

    public EventReporter(String url, String userId, String event) {
        this.url = url;
        this.userId = userId;
        this.eventName = event;
    }

    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }

    public interface SendCallback {
        void onDone();
    }

    /**
     * Sends the JSON text as the single value keyed data and returns true only for HTTP 200; URL
     * and I/O errors are printed and give false.
     */
    private boolean postData(String url, final String payload) {
        Logger.verbose(this, url);
        Logger.verbose(this, payload);
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", payload);
            SyncHttpClient httpRequest = new SyncHttpClient();
            response = httpRequest.post(url, params);
            Logger.verbose(this, response);
            if (httpRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts from userid and event, then adds each param; accumulate turns a repeated key into an
     * array, so addParam("event", "x") makes event [name, "x"] rather than replacing it.
     */
    private void buildPayload() {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("userid", this.userId);
            json.accumulate("event", this.eventName);

            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.accumulate(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        payload = json;
    }

    private String buildContent() {
        String str = new String();
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : contentParams.entrySet()) {
                json.accumulate(entry.getKey(), entry.getValue());
            }
            str = json.toString();
            // The nested object is put into payload, so buildPayload must run first, as toJson
            // ensures.
            payload.put("content", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    public String toJson() {
        buildPayload();
        buildContent();
        return payload.toString();
    }

    /**
     * The callback fires after the post whether or not it got HTTP 200, and it wraps whatever
     * getResponse then holds, which is the empty string if no reply was ever read.
     */
    public void sendAsync(final ResponseCallback callback) {
        final MainThreadHandler handler = new MainThreadHandler();
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postData(url,toJson());
                if (EventReporter.this.callback != null) {
                    handler.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (EventReporter.this.callback != null) {
                                EventReporter.this.callback.onResponse(new ApiResponse(getResponse()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Unlike the ResponseCallback form, onDone is enqueued only when the post returned HTTP 200; a
     * failure produces no call at all.
     */
    public void sendAsync(final SendCallback callback) {
        final MainThreadHandler handler = new MainThreadHandler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (postData(url,toJson())) {
                    if (callback != null) {
                        handler.enqueue(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDone();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The names the callers use; each one sends the event as sendAsync does.
     */
    public void send(ResponseCallback callback) {
        sendAsync(callback);
    }

    public void post(ResponseCallback callback) {
        sendAsync(callback);
    }

    /**
     * Despite the name, this starts a post right away, just like send; calling it as well as send
     * posts the event twice.
     */
    public void setCallback(ResponseCallback callback) {
        sendAsync(callback);
    }

    public void setResponseCallback(ResponseCallback callback) {
        sendAsync(callback);
    }

    public void setSendCallback(SendCallback callback) {
        sendAsync(callback);
    }

    public void addParam(String k, String v) {
        params.put(k, v);
    }

    /**
     * Blocks the calling thread for the whole request and discards the success flag; the reply
     * stays readable through getResponse.
     */
    public void postNow() {
        postData(url, toJson());
    }

    /**
     * Each content key is also copied to the top level unless addParam already set it, so
     * addContent("action", "open") gives action:"open" beside userid and event and again inside
     * content.
     */
    public void addContent(String k, String v) {
        contentParams.put(k, v);
        if (!params.containsKey(k))
            params.put(k, v);
    }

    public String getResponse() {
        return response;
    }
}
