// Stand-in for Youmi's banner callback interface net.youmi.android.normal.banner.BannerViewListener.
package net.youmi.android.normal.banner;

public interface BannerViewListener {
    void onRequestSuccess();

    void onSwitchBanner();

    void onRequestFailed();
}
