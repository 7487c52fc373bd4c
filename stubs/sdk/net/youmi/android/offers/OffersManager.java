// Stand-in for Youmi's offer wall net.youmi.android.offers.OffersManager: keeps the custom user id, shows nothing.
package net.youmi.android.offers;

import android.content.Context;

public class OffersManager {
    private static OffersManager instance = new OffersManager();
    private String customUserId = "";

    public static OffersManager getInstance(Context context) {
        return instance;
    }

    public void setCustomUserId(String userId) {
        customUserId = userId;
    }

    public String getCustomUserId() {
        return customUserId;
    }

    public void showOffersWall() {
    }
}
