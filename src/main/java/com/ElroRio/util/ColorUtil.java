package com.ElroRio.util;

import android.support.v4.graphics.ColorUtils;

public class ColorUtil {

    /**
     * Draws overlay (which may be translucent) over base; an opaque base gives an opaque result.
     */
    public static int blendColors(int base, int overlay) {
        return ColorUtils.compositeColors(overlay, base);
    }
}
