// Stand-in for the Baidu PCS (net disk) OAuth manager: keeps the access token in preferences.
package com.baidu.api;

import android.content.Context;
import android.content.SharedPreferences;

public class PCSOauthManager {
    private SharedPreferences prefs;

    public PCSOauthManager(Context context) {
        prefs = context.getSharedPreferences("baidu_pcs", Context.MODE_PRIVATE);
    }

    public boolean hasOauth() {
        return !getAccessToken().isEmpty();
    }

    public String getAccessToken() {
        return prefs.getString("access_token", "");
    }

    /**
     * An empty token unbinds the net disk.
     */
    public void setAccessToken(String token) {
        prefs.edit().putString("access_token", token).apply();
    }
}
