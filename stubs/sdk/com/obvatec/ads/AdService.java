// Stand-in for the ad SDK wrapper com.obvatec.ads.AdService (Youmi banners and offer wall): shows no ads.
package com.obvatec.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.youmi.android.normal.banner.BannerViewListener;
import net.youmi.android.offers.OffersManager;

public class AdService {
    private Context context;

    private AdService(Context context) {
        this.context = context;
    }

    public static AdService getInstance(Context context) {
        return new AdService(context);
    }

    public void init(String appId, String appSecret, boolean testMode, boolean logEnabled) {
    }

    public void showBanner(ViewGroup container, BannerViewListener listener, View removeButton, AdRewardListener rewardListener) {
    }

    /**
     * The user id the offer wall credits.
     */
    public void trackEvent(String userId) {
        OffersManager.getInstance(context).setCustomUserId(userId);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    public interface AdRewardListener {
        void onReward();
    }
}
