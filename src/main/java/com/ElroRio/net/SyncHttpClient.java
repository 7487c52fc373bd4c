/*
 * Runs a POST on the calling thread and blocks until the response body is returned. The status
 * code of the last finished request is kept in one field, which both getters read. Form fields go
 * through HttpRequest, while fields plus files go through MultipartUploader; upload is the same
 * call as postMultipart. Because the code lives on the instance, sharing one instance across
 * threads makes the getters report whichever request finished last.
 */
package com.ElroRio.net;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Blocking requests for worker threads: a form POST through HttpRequest and a multipart POST
 * through MultipartUploader. Each returns the body and keeps the status code.
 */
public class SyncHttpClient {
    /**
     * Stays -1 until a request finishes. An IOException from postSync or execute skips the
     * assignment, so the previous value is kept.
     */
    private int statusCode = -1;

    public String post(String url, Map<String, String> params) throws IOException {
        HttpRequest request = new HttpRequest(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            request.addParam(entry.getKey(), entry.getValue());
        }
        request.postSync();
        statusCode = request.getResponseCode();
        return request.getResponseBody();
    }

    public String postMultipart(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        MultipartUploader uploader = new MultipartUploader(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            uploader.addParam(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            uploader.addFile(entry.getKey(), entry.getValue());
        }
        // All parameters and files are added before execute, and the code and body are read only
        // after it returns.
        uploader.execute();
        statusCode = uploader.getResponseCode();
        return uploader.getResponse();
    }

    public String upload(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        return postMultipart(url, params, files);
    }

    public int getResponseCode() {
        return statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
