// Stand-in for the Baidu PCS (net disk) client: lists, fetches and uploads files through the PCS
// REST API of pcs.baidu.com (rest/2.0/pcs/file, methods list, download and upload).
package com.baidu.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PCSManager {
    private static final String BASE = "https://pcs.baidu.com/rest/2.0/pcs/file?method=";
    private String token;

    public PCSManager(Context context) {
        token = new PCSOauthManager(context).getAccessToken();
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        String url = BASE + method + "&access_token=" + URLEncoder.encode(token, "UTF-8")
                + "&path=" + URLEncoder.encode(path, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }

    /**
     * Paths of the files and folders directly under dir. Blocking.
     */
    public List<String> listFiles(String dir) throws IOException, JSONException {
        HttpURLConnection conn = open("list", dir);
        if (conn.getResponseCode() != 200) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(conn.getInputStream(), body);
        JSONArray list = new JSONObject(body.toString("UTF-8")).getJSONArray("list");
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            paths.add(list.getJSONObject(i).getString("path"));
        }
        return paths;
    }

    /**
     * Saves the remote file at localPath. Blocking.
     */
    public void download(String remotePath, String localPath) throws IOException {
        HttpURLConnection conn = open("download", remotePath);
        if (conn.getResponseCode() != 200) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        new File(localPath).getParentFile().mkdirs();
        copy(conn.getInputStream(), new FileOutputStream(localPath));
    }

    /**
     * Uploads the local file to remotePath in the background, replacing a file of that name.
     */
    public void cloudMatchUpload(final String localPath, final String remotePath, Object tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String boundary = "----pcs" + System.currentTimeMillis();
                    HttpURLConnection conn = open("upload&ondup=overwrite", remotePath);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = conn.getOutputStream();
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + new File(localPath).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(localPath);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.close();
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
