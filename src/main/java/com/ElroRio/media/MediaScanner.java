/*
 * Asks the system media store to index one saved image by several independent routes. These are a
 * scan-file broadcast carrying a content URI, several MediaScannerConnection scans with different
 * MIME hints, new-picture broadcasts once one scan completes, and a SingleFileScanner. Each group
 * of routes sits in its own try, so a failure in the broadcast does not stop the direct scans.
 * Every caught error is shown to the user as a toast of its message.
 */
package com.ElroRio.media;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.ElroRio.Core.AppCore;
import com.ElroRio.util.FileUris;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.io.File;

public class MediaScanner {
    public static void scanMediaFile(String filePath) {
        try {
            File file = new File(filePath);

            try {
                // ACTION_MEDIA_SCANNER_SCAN_FILE is sent only from HONEYCOMB on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = FileUris.getFileUriFromProvider(AppCore.getInstance().getApplicationContext(), file);
                    // The read-grant flag lets receivers open the provider URI built from the
                    // file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "image/*");
                    AppCore.getInstance().getContext().sendBroadcast(intent);
                }
            } catch (Exception e) {
                UiUtil.showToast(AppCore.getInstance().getContext(), e.getMessage());
            }
            try {
                //用多种方式通知媒体库扫描该文件
                MediaScannerConnection.scanFile(AppCore.getInstance().getApplicationContext(), new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg", "image/png"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Logger.info("cxmyDev", "onScanCompleted : " + path);
                            }
                        });
                MediaScannerConnection.scanFile(AppCore.getInstance().getContext(), new String[]{file.getAbsolutePath()}, new String[]{
                        "image/jpeg",}, null);
                MediaScannerConnection.scanFile(AppCore.getInstance().getContext(), new String[]{file.getAbsolutePath()}, new String[]{
                        "image/png",}, null);
                MediaScannerConnection.scanFile(AppCore.getInstance().getContext(), new String[]{file.getAbsolutePath()}, new String[]{
                        "image/*",}, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        // The uri here is the one the scanner reports for the file, so both
                        // picture broadcasts point at the indexed entry.
                        AppCore.getInstance().getContext().sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
                        AppCore.getInstance().getContext().sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
                    }
                });

                // These two scans pass no MIME hint, first by absolute path and then by the path
                // string as given.
                MediaScannerConnection.scanFile(AppCore.getInstance().getContext(), new String[]{file.getAbsolutePath()}, null, null);
                MediaScannerConnection.scanFile(AppCore.getInstance().getContext(), new String[]{filePath}, null, null);
                // SingleFileScanner opens its own connection and scans the path once more.
                SingleFileScanner.scan(AppCore.getInstance().getContext(),filePath);
            } catch (Exception e) {
                UiUtil.showToast(AppCore.getInstance().getContext(), e.getMessage());
            }
        } catch (Exception e) {
            UiUtil.showToast(AppCore.getInstance().getContext(), e.getMessage());
        }
    }
}
