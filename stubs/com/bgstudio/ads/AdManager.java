package com.bgstudio.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad service's banner manager, which is not served anywhere: banners show
 * nothing and every call does nothing.
 */
public class AdManager {
    private static AdManager instance;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Context context) {
    }

    public void showBanner(Activity activity) {
    }

    public void pauseBanner() {
    }

    public void resumeBanner() {
    }

    public void destroyBanner() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
