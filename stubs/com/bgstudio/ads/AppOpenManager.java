package com.bgstudio.ads;

/**
 * Stand-in for the ad service's app-open ads, which is not served anywhere: no ad is ever
 * available, so the callback runs straight away.
 */
public class AppOpenManager {

    public interface Callback {
        void onAdClosed();
    }

    public void showAdIfAvailable(Callback callback) {
        callback.onAdClosed();
    }
}
