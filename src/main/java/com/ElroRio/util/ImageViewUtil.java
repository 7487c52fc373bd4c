package com.ElroRio.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewUtil {

    /**
     * Detaches the view's bitmap and recycles it, so its memory is freed at once.
     */
    public static void recycleImageView(ImageView view) {
        if (view == null) return;
        Drawable drawable = view.getDrawable();
        // Detached before recycling so the view never draws a recycled bitmap. The bitmap must not
        // be used elsewhere.
        view.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }
}
