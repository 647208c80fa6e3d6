/*
 * One image-source dialog row: a label, which toString returns for display, and an icon resource.
 */
package com.mibenex.autoblur.start;

public class StartOption {
    public final String label;
    public final int iconRes;

    public StartOption(String label, Integer iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    @Override
    public String toString() {
        return label;
    }
}
