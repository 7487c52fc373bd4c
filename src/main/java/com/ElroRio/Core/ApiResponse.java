/*
 * Wraps a server reply given as a JSON string. The constructor parses it once, reads the top-level
 * state and type, and keeps the content object. The getters then read typed values from that
 * object, falling back to an empty string, 0 or an empty array when the key is absent or the value
 * can't be converted. Parse failures are printed, never thrown, so a bad reply still yields an
 * object whose isSuccess is false.
 */
package com.ElroRio.Core;

import com.ElroRio.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    private JSONObject json = null;
    private JSONObject content = null;
    private String raw = null;
    private boolean success = false;
    private String type = new String();
    private String tips = new String();
    public ApiResponse(String s) {
        Logger.verbose(this,s);

        try {
            raw = s;
            json = new JSONObject(s);
            // success becomes true only when state reads as the string "true"; a missing state key
            // throws here, so success stays false and type is not read.
            if(json.getString("state").equals("true")){
                success = true;
            }
            if (json.has("type"))
                setType(json.getString("type"));
        } catch (JSONException e) {
            success = false;
            e.printStackTrace();
        }

        // This block runs even when parsing failed; json is then null, and the resulting exception
        // is caught by the generic handler, leaving content null and tips empty.
        try{
            if(json.has("content")) {
                content = json.getJSONObject("content");
                tips = getContentString("tips");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTips() {
        return tips;
    }

    public String getContentString(String key) {
        try {
            if (content != null && content.has(key)) {
                return content.getString(key);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return new String();
    }

    public int getContentInt(String key) {
        try {
            if (content != null && content.has(key)) {
                return content.getInt(key);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    public JSONArray getContentArray(String key) {
        try {
            if (content != null && content.has(key)) {
                return content.getJSONArray(key);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return new JSONArray();
    }

    public String getRaw() {
        return raw;
    }
}
