/*
 * Keeps an ordered list of banner ad unit ids and an index into it, moving from one unit to the
 * next in a round-robin cycle.
 */
package com.lorrafen.ads.banner;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class BannerAdUnitHolder {

    private List<String> mAdUnits = new ArrayList<>();
    private int mIndex = 0;

    public boolean hasAdUnits() {
        return (mAdUnits.size() > 0);
    }

    public void setAdUnits(String... adUnits) {
        mAdUnits.clear();

        for (String unit : adUnits) {
            // TextUtils.isEmpty is true for null too, so null and empty ids are dropped.
            if (!TextUtils.isEmpty(unit)) {
                mAdUnits.add(unit);
            }
        }

        // If the new list is shorter than the current index, the index goes back to 0 so it stays
        // valid.
        if (mIndex >= mAdUnits.size()) {
            resetIndex();
        }
    }

    public void resetIndex() {
        mIndex = 0;
    }

    public void switchAdUnit() {
        if (mAdUnits.size() <= 1) {
            return;
        }

        // With three units the index goes 0, 1, 2, then back to 0.
        if (mAdUnits.size() > mIndex + 1) {
            mIndex++;
        } else {
            mIndex = 0;
        }
    }

    public String getAdUnit() {
        // This returns null only when the list is empty.
        if (mIndex >= mAdUnits.size()) {
            return null;
        }

        return mAdUnits.get(mIndex);
    }
}
