package com.ElroRio.pixiv.entity;

import android.support.annotation.Keep;

/**
 * The image addresses of one illustration, from the smallest to the original file.
 */
@Keep
public class AjaxIllustUrls {
    private String mini;
    private String thumb;
    private String small;
    private String regular;
    private String original;

    public String getMini() { return mini; }
    public String getThumb() { return thumb; }
    public String getSmall() { return small; }
    public String getRegular() { return regular; }
    public String getOriginal() { return original; }
}
