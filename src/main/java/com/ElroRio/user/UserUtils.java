/*
 * Starts the system pickers that UserSettingActivity uses to choose and crop an avatar. Both
 * results return through the activity's onActivityResult with the request code passed in.
 * cropImage asks for a 256 by 256 JPEG written to the given path through a URI from FileUris, and
 * grants the crop app read and write access.
 */
package com.ElroRio.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ElroRio.util.FileUris;

import java.io.File;

/**
 * Avatar picking and cropping for UserSettingActivity; results come back to its onActivityResult.
 */
public class UserUtils {

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image type; the chosen image's Uri returns as the result's data.
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Square crop of src, 256 px, written as JPEG to outPath.
     */
    public static void cropImage(Activity activity, Uri src, String outPath, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        // The 1:1 aspect combined with a 256 x 256 output gives a square avatar.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getFileUri(activity, new File(outPath)));
        // The crop app needs both grants: read access for the source and write access for the
        // output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
