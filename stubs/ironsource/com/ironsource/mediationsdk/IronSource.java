// Stand-in for the ad SDK: no ads are fetched; it reports to its listeners as the SDK would.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, BANNER }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LevelPlayInterstitialListener interstitialListener;
    private static boolean initialized;
    private static boolean interstitialReady;

    public static void setConsent(boolean consent) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialized = true;
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        if (!initialized) return;
        MAIN.post(() -> {
            // A banner destroyed in the meantime reports nothing.
            if (banner.listener != null && banner.getParent() != null) banner.listener.onAdLoaded(new AdInfo());
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
    }

    public static void loadInterstitial() {
        if (!initialized) return;
        MAIN.post(() -> {
            interstitialReady = true;
            if (interstitialListener != null) interstitialListener.onAdReady(new AdInfo());
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(String placement) {
        interstitialReady = false;
        MAIN.post(() -> {
            if (interstitialListener == null) return;
            interstitialListener.onAdOpened(new AdInfo());
            interstitialListener.onAdShowSucceeded(new AdInfo());
            // The close follows in the same posted task, with nothing on screen; in the real SDK,
            // onAdClosed comes only when the user dismisses the shown ad.
            interstitialListener.onAdClosed(new AdInfo());
        });
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
