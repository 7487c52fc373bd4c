/*
 * Scans one file through its own MediaScannerConnection. scan only constructs the object, which
 * connects at once; the connected callback then requests the scan, and the completion callback
 * disconnects.
 */
package com.ElroRio.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 单独扫描一个文件的方法
 */
public class SingleFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private String filePath;

    private SingleFileScanner(Context c, String filePath) {
        this.filePath = filePath;
        connection = new MediaScannerConnection(c, this);
        connection.connect();
    }

    public static void scan(Context c, String filepath) {
        new SingleFileScanner(c, filepath);
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }

}
