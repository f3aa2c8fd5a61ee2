package com.evletro.beaverbrowser.support;

import android.app.Activity;
import android.view.View;

import com.evletro.beaverbrowser.MainApplication;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Ads of the lite flavour: a banner with its error view, and a rewarded video. The full flavour
 * sets none of them up, so the calls it makes find nothing to do.
 */
public final class AdHelper {
    private static View bannerView;
    private static View errorBannerView;
    private static MoPubInterstitial rewardedVideo;

    /**
     * Both views must be non-null: refreshBanner and destroyAds test only bannerView before using
     * errorBannerView.
     */
    public static void initBanner(View adView, View errorAdView) {
        bannerView = adView;
        errorBannerView = errorAdView;
        refreshBanner();
    }

    public static void initRewardedVideo(Activity activity) {
        // No ad unit is configured in this build, so no video is loaded.
    }

    /**
     * Does nothing unless a video is loaded and ready.
     */
    public static void showRewardedVideo() {
        if (rewardedVideo != null && rewardedVideo.isReady()) {
            rewardedVideo.show();
        }
    }

    /**
     * Ads are only removed by a purchase, which this build cannot make.
     */
    public static boolean isAdFree() {
        return false;
    }

    public static boolean shouldShowInterstitial() {
        // rewardedVideo is only ever assigned null in this class, so this returns false.
        return !isAdFree() && rewardedVideo != null && rewardedVideo.isReady();
    }

    /**
     * Shows the banner, or its error view when cookies are refused (ads need them).
     */
    public static void refreshBanner() {
        if (bannerView != null) {
            // Reads MainApplication.cookiesAllowed at call time, so call again after that flag
            // changes.
            bannerView.setVisibility(MainApplication.cookiesAllowed ? View.VISIBLE : View.GONE);
            errorBannerView.setVisibility(MainApplication.cookiesAllowed ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hides and drops both views; refreshBanner then does nothing until initBanner is called
     * again.
     */
    public static void destroyAds() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
            errorBannerView.setVisibility(View.GONE);
            bannerView = null;
            errorBannerView = null;
        }
        rewardedVideo = null;
    }
}
