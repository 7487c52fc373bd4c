/*
 * Search response body whose results sit in illust.data; it extends AjaxIllustBody, as
 * PixivRootT's type bound requires.
 */
package com.ElroRio.pixiv.entity;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class PixivSearchResultBody extends AjaxIllustBody {

    public Illust illust;
    @Keep
    public static class Illust{
        public List<PixivSearchIllustItem> data;
    }
}
