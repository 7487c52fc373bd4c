/*
 * Wraps one lazily opened HttpURLConnection for a GET, a form-encoded POST or a file download, and
 * keeps the parameters, response code and body in fields. getConnection builds the connection
 * through ConnectionBuilder on first use, so setHeader, configureSsl and the request methods all
 * share it; executeGet may replace it when it adds query parameters. The async variants run the
 * request on a new thread and post the callback through a Handler created on the calling thread,
 * which therefore needs a Looper. Errors are printed instead of thrown, so a failed request can
 * leave responseCode at -1.
 */
package com.ElroRio.net;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ElroRio.downloader.DownloadListener.ProgressListener;
import com.ElroRio.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequest {
    private String ipAddress;
    private String url = null;
    private HttpURLConnection connection = null;
    private Map<String, String> params = new HashMap<>();
    /**
     * Holds -1 until a status has been read.
     */
    private int responseCode = -1;
    /**
     * Stays empty when no response stream could be read.
     */
    private String responseBody = "";
    /**
     * Set only by ensureHandler; responses and download events are posted to it, so they run on
     * the thread that created it.
     */
    private Handler handler = null;
    private ResponseCallback callback = null;
    private boolean customSsl = false;

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Streams the GET response into path and reports length, progress and completion either
     * directly or through handler when one exists. cc is polled after every chunk, and true closes
     * both streams and returns without onComplete.
     */
    private void downloadFile(String path, long seek, String refer, final ProgressListener listener, CancelCheck cc) {
        try {
            // configureSsl goes through getConnection, so the connection is open from here on.
            configureSsl();
            int progress = 0;
            if (connection != null) {
                getConnection().setRequestProperty("GET", url);
            }
            HttpURLConnection conn = connection;
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64)");
            if (seek > 0) {
                conn.setRequestProperty("Range", "bytes=" + seek + "-");
            }
            if (refer != null) {
                conn.setRequestProperty("Referer", refer);
            }
            int code = conn.getResponseCode();
            // A length of -1 tells the listener that the download failed.
            final int total = code == 200 || code == 206 ? conn.getContentLength() : -1;
            if (handler == null)
                listener.onLength(total);
            else handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLength(total);
                    }
                }
            });
            if (code == 200 || code == 206) {
                InputStream ins = conn.getInputStream();
                byte[] data = new byte[1024];
                int len;
                // A 206 reply appends to the file, a 200 reply overwrites it.
                OutputStream fos = new FileOutputStream(path, code == 206);
                while ((len = ins.read(data)) != -1) {
                    fos.write(data, 0, len);
                    progress += len;
                    if (handler == null) {
                        listener.onProgress(progress);
                    } else {
                        final int finalProgress = progress;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgress(finalProgress);
                                }
                            }
                        });
                    }
                    // cc may be null, in which case the loop runs to the end of the stream; both
                    // downloadFile calls in this class pass null.
                    if (cc != null && cc.shouldCancel()) {
                        Logger.verbose(this, "cancel download，task = " + url);
                        fos.close();
                        ins.close();
                        return;
                    }
                    Thread.sleep(1);
                }
                fos.close();
                ins.close();
                if (handler == null) {
                    listener.onComplete();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    });
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.verbose(this, "url=" + url);
            listener.onLength(-1);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.verbose(this, "url=" + url);
            listener.onLength(-1);
        }
    }

    /**
     * Only 200 counts as success; every other code, including -1 after a failed request, goes to
     * onFailure with whatever body was read.
     */
    private void notifyResponse(final ResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (responseCode == 200) {
                    callback.onSuccess(responseBody);
                    Log.v("HttpRequest", "response=" + responseBody);
                } else {
                    callback.onFailure(responseCode, responseBody);
                }
            }
        });
    }

    @Deprecated
    private void configureSsl() {
        // Only HTTPS connections get a verifier and a factory; for plain HTTP this call just opens
        // the connection.
        if (getConnection() instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) getConnection();
            // The host comes from url, which still names the site even when ConnectionBuilder
            // connected to an override IP.
            final String host = Uri.parse(url).getHost();
            // The certificate must name the requested host, also when the connection goes to an IP.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
                }
            });
            if (customSsl) {

                conn.setSSLSocketFactory(new HttpsSocketFactory(getConnection()));
            } else {
                trustSystemCertificates();
            }
        }
    }

    @Deprecated
    private void trustSystemCertificates() {
        try {
            // Null key and trust managers make the context use the platform defaults.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            SSLSocketFactory factory = context.getSocketFactory();
            if (getConnection() instanceof HttpsURLConnection) {
                HttpsURLConnection conn = (HttpsURLConnection) getConnection();
                conn.setSSLSocketFactory(factory);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens lazily and caches the result, so every later call works on the same object until
     * executeGet clears the field. A null result is not cached and is tried again on the next
     * call.
     */
    private HttpURLConnection getConnection() {
        if (connection == null) {
            connection = new ConnectionBuilder(url).setIpAddress(ipAddress).setCustomSsl(customSsl).open();
        }
        return connection;
    }

    /**
     * Sends the encoded parameters as the request body; with no parameters nothing is written and
     * doOutput stays false.
     */
    private void writeBody() throws IOException {
        String body = encodeParams();
        Log.v("HttpRequest", "request params=" + body);
        // e.g. params {a=1} give the body a=1& with the trailing & from encodeParams.
        if (!body.isEmpty()) {
            getConnection().setDoOutput(true);
            DataOutputStream out = new DataOutputStream(getConnection().getOutputStream());
            out.write(body.getBytes());
            out.close();
        }
    }

    /**
     * Reads the input stream for 200 and the error stream for any other code; getErrorStream can
     * return null, and then responseBody keeps its previous value.
     */
    private void readResponse() throws IOException {
        responseCode = getConnection().getResponseCode();
        Log.v("HttpRequest", "url=" + url);
        Log.v("HttpRequest", "responseCode=" + responseCode);
        InputStream inputStream = null;
        if (responseCode == 200) {
            inputStream = getConnection().getInputStream();
        } else {
            inputStream = getConnection().getErrorStream();
        }
        if (inputStream != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder;
            // A positive Content-Length only presizes the builder; -1 for an unknown length uses
            // the default capacity.
            int len = getConnection().getContentLength();
            if (len > 0) {
                stringBuilder = new StringBuilder(len);
            } else {
                stringBuilder = new StringBuilder();
            }
            String line;
            // readLine drops the line breaks, so a multi-line body is joined without separators.
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();
            inputStream.close();
            responseBody = stringBuilder.toString();
        }
    }

    /**
     * Only values are URL-encoded as UTF-8, keys are appended as given, and each pair ends with &,
     * e.g. {q=a b} gives q=a+b&. Pairs follow HashMap order, not the order of addParam calls.
     */
    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append(URLEncoder.encode(entry.getValue(), "utf-8"));
            stringBuilder.append("&");
        }
        return stringBuilder.toString();
    }

    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
        }
    }

    public HttpRequest enableCustomSsl() {
        customSsl = true;
        return this;
    }

    /**
     * Opens the connection at once, so a header set before executeGet only survives a reopen
     * through the copy step there.
     */
    public HttpRequest setHeader(String field, String value) {
        getConnection().setRequestProperty(field, value);
        return this;
    }

    public void getAsync(final ResponseCallback callback) {
        ensureHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeGet();
                notifyResponse(callback);
            }
        }).start();
    }

    public void executeGet() {
        try {
            if (!url.contains("?")) {
                url = url + "?" + encodeParams();
                if (connection != null && !params.isEmpty()) {
                    // Headers were set on a connection opened without the parameters: open it
                    // again with them and carry the headers over.
                    Map<String, List<String>> headers = connection.getRequestProperties();
                    connection = null;
                    // Only the first value of each header is copied to the new connection.
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        getConnection().setRequestProperty(header.getKey(), header.getValue().get(0));
                    }
                }
            }
            configureSsl();
            if (connection != null) {
                getConnection().setRequestProperty("GET", url);
            }
            responseCode = getConnection().getResponseCode();
            readResponse();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the GET on the calling thread and copies the code and body into a new HttpResponse.
     */
    public HttpResponse executeSync() {
        executeGet();
        HttpResponse response = new HttpResponse();
        response.responseCode = responseCode;
        response.body = responseBody;
        return response;
    }

    /**
     * Runs downloadFile on a new thread from offset 0 with no cancel check; events go through
     * handler only if getAsync or postAsync created one earlier.
     */
    public void download(final String path, final String refer, final ProgressListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile(path, 0, refer, listener, null);
            }
        }).start();
    }

    /**
     * Downloads on the calling thread and discards every event through an empty listener.
     */
    public void downloadWithReferer(String path, String refer) {
        downloadFile(path, 0, refer, new ProgressListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onLength(int length) {

            }

            @Override
            public void onComplete() {

            }
        }, null);
    }

    public HttpRequest addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * Same thread-and-post pattern as getAsync, with postSync as the request.
     */
    public void postAsync(final ResponseCallback callback) {
        ensureHandler();
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postSync();
                notifyResponse(callback);
            }
        }).start();
    }

    /**
     * The SSL setup and the method are applied before writeBody opens the output stream, which
     * connects the request.
     */
    public void postSync() {
        configureSsl();
        try {
            getConnection().setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        try {
            writeBody();
            readResponse();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public interface ResponseCallback {
        void onSuccess(String response);

        void onFailure(int responseCode, String response);
    }

    /**
     * Polled by downloadFile after each chunk; returning true stops the download.
     */
    public interface CancelCheck {
        boolean shouldCancel();
    }

    /**
     * A non-static inner class, so each instance holds its HttpRequest; its fields are
     * package-visible and filled by executeSync.
     */
    public class HttpResponse {
        int responseCode = 0;
        String body = "";

        public String getBody() {
            return body;
        }
    }
}
