/*
 * Holds one ad entry: a drawable resource id to display and the app package name reported when
 * that entry is clicked.
 */
package com.mibenex.autoblur.ads;

public class AdItem {
    private int drawableId;
    private String appPackage;

    public AdItem(int drawableId, String appPackage) {
        this.drawableId = drawableId;
        this.appPackage = appPackage;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
