/*
 * Wraps a server response string as JSON and exposes its "success" flag and "message" text, which
 * default to false and an empty string when either key is absent.
 */
package com.ElroRio.user;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult {
    private JSONObject json = null;
    private boolean success = false;
    private String message = null;

    public ApiResult(String str) {
        try {
            Log.v("JsonResult", str);
            json = new JSONObject(str);
            success = json.optBoolean("success", false);
            message = json.optString("message", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
