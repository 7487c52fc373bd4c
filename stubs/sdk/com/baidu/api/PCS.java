// Stand-in for the Baidu PCS (net disk) client the app builds on: PCS.init, the access token and
// FileList over the PCS REST API of pcs.baidu.com (rest/2.0/pcs/file, method list).
package com.baidu.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PCS {
    static final String FILE_URL = "https://pcs.baidu.com/rest/2.0/pcs/file?method=";
    private static final String APP_TOKEN = "YOUR_PCS_ACCESS_TOKEN";
    private static String accessToken = "";

    public interface OnCompleteListener {
        void OnComplete();
    }

    public interface OnFileListListener {
        void OnFileList(List<PCS_File> list);
    }

    /**
     * Takes the app's access token; the listener runs on the main thread.
     */
    public static void init(final OnCompleteListener listener) {
        accessToken = APP_TOKEN;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnComplete();
            }
        });
    }

    /**
     * "" until init has run.
     */
    public static String AcceccToken() {
        return accessToken;
    }

    static String fileUrl(String method, String path) {
        try {
            return FILE_URL + method + "&access_token=" + URLEncoder.encode(accessToken, "UTF-8")
                    + "&path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lists the folder in the background; the listener gets the entries on the main thread, or an
     * empty list when the request fails.
     */
    public void FileList(final String path, final OnFileListListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PCS_File> files = new ArrayList<>();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl("list", path)).openConnection();
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                        JSONArray list = new JSONObject(body.toString("UTF-8")).getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            String filePath = item.getString("path");
                            PCS_File file = new PCS_File(filePath.substring(filePath.lastIndexOf('/') + 1),
                                    filePath, item.optInt("isdir") == 1);
                            file.size = item.optLong("size");
                            files.add(file);
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    files.clear();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnFileList(files);
                    }
                });
            }
        }).start();
    }
}
