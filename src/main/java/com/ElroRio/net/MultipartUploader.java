/*
 * Sends a multipart/form-data POST made of the text parameters and files collected by addParam and
 * addFile, then stores the response code and body. execute opens the connection and sets its
 * headers, writeMultipart streams every part between random boundaries, and only then is the
 * response read, from the input stream below 400 and from the error stream otherwise. Each call
 * builds a new boundary and a new connection, and IO errors propagate to the caller.
 */
package com.ElroRio.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MultipartUploader {
    private String url = null;
    private Map<String, String> params = new HashMap<>();
    private Map<String, File> files = new HashMap<>();
    private int responseCode;
    private String response;
    private int contentLength;

    public MultipartUploader(String url) {
        this.url = url;
    }

    /**
     * Sets Content-Type with the boundary before getOutputStream connects, because headers can no
     * longer change after that. All text parts are built as one string and written first, then
     * each file is copied in reads of up to 1024 bytes.
     */
    private DataOutputStream writeMultipart(HttpURLConnection urlConnection, Map<String, String> params, Map<String, File> files) throws IOException {
        String boundary = UUID.randomUUID().toString();
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        String encode = "UTF-8";
        StringBuilder contentBody = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A text part is --boundary, three header lines, an empty line, then the value and
            // CRLF; in multipart syntax that CRLF belongs to the next delimiter.
            contentBody.append("--").append(boundary).append("\r\n");
            contentBody.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append("\r\n");
            contentBody.append("Content-Type: text/plain; charset=").append(encode).append("\r\n");
            contentBody.append("Content-Transfer-Encoding: 8bit").append("\r\n");
            contentBody.append("\r\n");
            contentBody.append(entry.getValue()).append("\r\n");
        }
        DataOutputStream ds = new DataOutputStream(urlConnection.getOutputStream());
        ds.write(contentBody.toString().getBytes());
        // A null files argument sends only the text parts.
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                StringBuilder fileHeader = new StringBuilder();
                fileHeader.append("--").append(boundary).append("\r\n");
                // filename carries the whole path from File.getPath, not only the last name.
                fileHeader.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getValue().getPath() + "\"\r\n");
                fileHeader.append("Content-Type: application/octet-stream; charset=").append(encode).append("\r\n");
                fileHeader.append("\r\n");
                Log.v("network.HttpPostFile", fileHeader.toString());
                ds.write(fileHeader.toString().getBytes());
                InputStream is = new FileInputStream(entry.getValue());
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    ds.write(buffer, 0, len);
                }
                is.close();
                // CRLF ends the file content before the next delimiter.
                ds.write("\r\n".getBytes());
            }
        }
        // The trailing -- marks the closing boundary, after which no part follows.
        byte[] end = ("--" + boundary + "--\r\n").getBytes();
        ds.write(end);
        ds.flush();
        // The stream is returned open; execute closes it after the response has been read.
        return ds;
    }

    public MultipartUploader addFile(String key, File file) {
        files.put(key, file);
        return this;
    }

    public MultipartUploader addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void execute() throws IOException {
        URL uri = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "keep-alive");
        urlConnection.setRequestProperty("Charsert", "UTF-8");
        urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64)");
        DataOutputStream outputStream = writeMultipart(urlConnection, params, files);
        // Reading the status completes the request, so every part must already be written by this
        // point.
        int responseCode = urlConnection.getResponseCode();
        contentLength = urlConnection.getContentLength();
        this.responseCode = responseCode;
        Log.v("network.HttpPostFile", "responseCode=" + responseCode);
        // Codes below 400 read the normal stream; 4xx and 5xx replies read the error body.
        InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        String returnContent = "";
        // Lines are joined without their line breaks.
        while ((line = br.readLine()) != null) {
            returnContent += line;
        }
        this.response = returnContent;
        Log.v("network.HttpPostFile", "response=" + response);
        // The response stream is closed first, then the request stream, and the connection is
        // disconnected last.
        is.close();
        outputStream.close();
        urlConnection.disconnect();
    }
}
