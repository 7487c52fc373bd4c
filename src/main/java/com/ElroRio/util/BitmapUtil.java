package com.ElroRio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * Decodes the file subsampled by a power of two, keeping it at least reqW x reqH. A size of 0
     * or less (a view not laid out yet) sets no bound on that side.
     */
    public static Bitmap decodeScaledBitmap(String path, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Both sizes 0 or less would make the loop condition always true, so it is skipped.
        if (reqW > 0 || reqH > 0) {
            // Doubles while both halved sides stay at least the request: 4000x3000 for 1000x1000
            // stops at 2, giving 2000x1500.
            while ((reqW <= 0 || options.outWidth / (sample * 2) >= reqW)
                    && (reqH <= 0 || options.outHeight / (sample * 2) >= reqH)) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
