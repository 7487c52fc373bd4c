/*
 * Wraps a static ad service and an offers SDK behind static calls shared by the app. init stores
 * the context, initialises the service and reports the current user id. showBanner either hides
 * the banner's parent when the NOAD permission is unlocked, or asks the service to fill that
 * parent with a banner whose reward callback opens the unlock prompt. pause, trackEvent and
 * destroy use adService with no null check, so init or showBanner must run first; resume checks it
 * for null.
 */
package com.ElroRio.Core.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.ElroRio.util.Logger;
import com.obvatec.ads.AdService;

import net.youmi.android.normal.banner.BannerViewListener;
import net.youmi.android.offers.OffersManager;

public class AdManager {
    /**
     * Shared by every static method; init assigns it, and showBanner fetches and re-initialises it
     * on each call that shows an ad.
     */
    private static AdService adService;
    private static long lastSyncTime = 0;
    private static long lastRetryTime = 0;
    private static Context appContext = null;
    private static ViewGroup bannerContainer = null;
    private static BroadcastReceiver bannerReceiver = null;

    public static void pause() {
        adService.pause();
    }

    /**
     * Must run before pause, trackEvent and destroy, since those call adService without a null
     * check.
     */
    public static void init(Context context) {
        appContext = context;
        adService = AdService.getInstance(context);
        adService.init("YOUR_APP_ID", "YOUR_APP_SECRET", true, true);
        trackEvent(context, AppCore.getInstance().getUserId());
    }

    public static void showBanner(final Context context, ViewGroup view) {
        // An unlocked NOAD permission hides the whole parent of the ad view, not just the view
        // itself.
        if (Permission.UnitPermission.NOAD.isValid()) {
            ViewGroup container = (ViewGroup) view.getParent();
            container.setVisibility(View.GONE);
        }
        else {
            // The remove-ad button inside the view is passed to the service together with the
            // reward listener.
            View button = view.findViewById(R.id.adLayout_remove);
                adService = AdService.getInstance(context);
                adService.init("YOUR_APP_ID", "YOUR_APP_SECRET", false, false);
                adService.showBanner((ViewGroup) view.getParent(), new BannerViewListener() {
                    @Override
                    public void onRequestSuccess() {
                    }

                    @Override
                    public void onSwitchBanner() {
                    }

                    @Override
                    public void onRequestFailed() {
                    }
                }, button, new AdService.AdRewardListener() {
                            @Override
                            public void onReward() {
                                // Each reward opens the unlock dialog for NOAD, which in turn
                                // leads to the points-based unlock page.
                                new PermissionUnlockDialog(context).showUnlockPrompt(Permission.UnitPermission.NOAD, "积分去广告");
                            }
                        }
                );
        }
    }

    public static void trackEvent(Context context, String userId) {
        adService.trackEvent(userId);
    }

    public static void unregisterReceiver() {
        if (bannerReceiver != null) {
            // Uses appContext, so init must have run before a receiver can be unregistered.
            appContext.unregisterReceiver(bannerReceiver);
            bannerReceiver = null;
        }
    }

    public static boolean isUserIdChanged(Context context) {
        Logger.verbose("Core.instance().getUserId()", AppCore.getInstance().getUserId());
        Logger.verbose("updateUserId", OffersManager.getInstance(context).getCustomUserId());
        // True when the app's user id differs from the custom user id held by the offers SDK.
        return !AppCore.getInstance().getUserId().equals(OffersManager.getInstance(context).getCustomUserId());
    }

    /**
     * The offer wall, where installing apps earns points.
     */
    public static void openAdPage(Context context) {
        OffersManager.getInstance(context).showOffersWall();
    }

    public static void resume(Context context) {
        if (adService != null) {
            adService.resume();
        }
    }

    public static void destroy(Context context) {
        adService.destroy();
    }
}
