/*
 * Wraps one illustration response: an error flag and a message alongside the body. The body stays
 * null until set, so a caller reading it needs a null check.
 */
package com.ElroRio.pixiv.entity;

import android.support.annotation.Keep;

@Keep
public class AjaxIllustRoot {
    private AjaxIllustBody body;
    private boolean error;
    private String message;

    public AjaxIllustBody getBody() { return body; }
    public boolean getError() { return error; }
    public String getMessage() { return message; }

    public void setBody(AjaxIllustBody value) { this.body = value; }
    public void setError(boolean value) { this.error = value; }
    public void setMessage(String value) { this.message = value; }
}
