package com.bgstudio.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service's full-screen ads, which is not served anywhere: no ad is ever
 * ready, and every show call hands straight on to its callback.
 */
public class AdManager2 {
    private static AdManager2 instance;
    private final AppOpenManager appOpenManager = new AppOpenManager();

    public interface AdCallback {
        void onAdClosed();
    }

    public static synchronized AdManager2 getInstance() {
        if (instance == null) {
            instance = new AdManager2();
        }
        return instance;
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public void showInterstitial(Activity activity, AdCallback callback) {
        callback.onAdClosed();
    }

    public void showAd(Activity activity, AdCallback callback) {
        callback.onAdClosed();
    }

    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }
}
