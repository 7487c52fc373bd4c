/*
 * Response envelope whose body type T the caller picks, limited to AjaxIllustBody or its
 * subclasses; only body is public.
 */
package com.ElroRio.pixiv.entity;

import android.support.annotation.Keep;

@Keep
public class PixivRootT<T extends AjaxIllustBody> {
    private boolean error;
    private String message;
    public T body;
}
