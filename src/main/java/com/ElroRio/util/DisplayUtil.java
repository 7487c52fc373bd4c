/*
 * Converts between dp, sp and pixels with the display density of the context's resources; the int
 * results are rounded to the nearest pixel and the float ones are not.
 */
package com.ElroRio.util;

import android.content.Context;

/**
 * Density conversions. dip2px, dp2px and toPx are dpToPx under the names older callers use.
 */
public class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int toDp(Context context, int px) {
        // Rounds the float result the same way: 25 px at density 2 is 12.5, which gives 13.
        return (int) (pxToDp(context, px) + 0.5f);
    }

    public static float spToPx(Context context, float sp) {
        // scaledDensity includes the user's font scale, so the result follows the text size
        // setting.
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
