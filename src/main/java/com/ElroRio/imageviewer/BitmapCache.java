/*
 * Decodes image files into bitmaps and keeps the results in a process-wide map from path to soft
 * reference, so the garbage collector may reclaim them under memory pressure. When a decode runs
 * out of memory, it is retried with growing sample sizes. loadBitmap checks and fills that map,
 * while decodeBitmap runs the same retry loop without caching. computeSampleSize picks a sample
 * size from limits applied to the outWidth and outHeight already stored in the given
 * BitmapFactory.Options.
 */
package com.ElroRio.imageviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
    /**
     * Shared by every caller without synchronization; an entry can hold a cleared reference, so a
     * hit still needs a null check.
     */
    private static HashMap<String, SoftReference<Bitmap>> cache;

    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = calculateInSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // Small sizes round up to the next power of two (3 becomes 4, 5 becomes 8); larger ones
        // round up to a multiple of eight (13 becomes 16).
        if (initialSize <= 8) {
            for (roundedSize = 1; roundedSize < initialSize; roundedSize <<= 1) ;
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // Smallest scale that keeps the pixel count within the limit, with -1 meaning no limit; a
        // 4000x3000 image limited to 1,000,000 pixels gives ceil(sqrt(12)) = 4.
        int lowerBound = maxNumOfPixels != -1 ? (int) Math.ceil(Math.sqrt((w * h) / maxNumOfPixels)) : 1;
        // Largest scale that keeps both sides at least minSideLength, with -1 meaning no side
        // limit and a cap of 128.
        int upperBound = minSideLength != -1 ? (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength)) : 128;
        // When the two limits conflict, the pixel limit wins.
        if (upperBound < lowerBound)
            return lowerBound;
        if (maxNumOfPixels == -1 && minSideLength == -1)
            return 1;
        if (minSideLength == -1)
            return lowerBound;
        else
            return upperBound;
    }

    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        if (cache.containsKey(path)) {
            bitmap = cache.get(path).get();
            // A reclaimed reference yields null and falls through to decoding; a recycled bitmap
            // is also removed from the map.
            if (bitmap != null && bitmap.isRecycled()) {
                cache.remove(path);
                bitmap = null;
            }
            if (bitmap != null)
                return bitmap;
        }
        // Retry with growing sample sizes until the bitmap fits into memory
        int sampleSize = 1;
        do {
            // Sample sizes 1 through 9 are tried; if every one fails, null is returned and nothing
            // is cached.
            if (sampleSize >= 10)
                break;
            bitmap = decodeSampled(path, sampleSize);
            if (bitmap != null) {
                cache.put(path, new SoftReference<Bitmap>(bitmap));
                break;
            }
            sampleSize++;
        } while (true);
        return bitmap;
    }

    private static Bitmap decodeSampled(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        try {
            // OutOfMemoryError is swallowed so the caller sees null and moves to a larger sample
            // size; an undecodable file also comes back as null and is retried the same way.
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(String path) {
        for (int sampleSize = 1; sampleSize < 10; sampleSize++) {
            Bitmap bitmap = decodeSampled(path, sampleSize);
            if (bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }

    static {
        cache = new HashMap<String, SoftReference<Bitmap>>();
    }
}
