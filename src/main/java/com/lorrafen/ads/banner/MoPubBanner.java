/*
 * A MoPubView that adjusts the reported ad height.
 */
package com.lorrafen.ads.banner;

import android.content.Context;
import android.util.AttributeSet;

import com.mopub.mobileads.MoPubView;

class MoPubBanner extends MoPubView {

    public MoPubBanner(Context context) {
        super(context);
    }

    public MoPubBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getAdHeight() {
        int height = super.getAdHeight();

        // round off-by-one heights up to the standard banner heights
        switch (height) {
            case 49:
                height = 50;
                break;
            case 89:
                height = 90;
                break;
        }

        // Any other height, including 0, is returned unchanged.
        return height;
    }
}
