/*
 * Banner placement, each value paired with a config name and Gravity flags for centering at the
 * top or bottom.
 */
package com.lorrafen.ads.banner;

import android.view.Gravity;

public enum BannerPosition {
    TOP("top", Gravity.TOP | Gravity.CENTER_HORIZONTAL),
    BOTTOM("bottom", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    private final int mPosition;
    private final String mName;

    BannerPosition(String name, int pos) {
        mPosition = pos;
        mName = name;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getName() {
        return mName;
    }

    /**
     * Matching is exact and case-sensitive. An unknown name or null falls back to BOTTOM.
     */
    public static BannerPosition fromString(String s) {
        for (BannerPosition pos: values()) {
            if (pos.mName.equals(s)) {
                return pos;
            }
        }
        return BOTTOM;
    }
}
