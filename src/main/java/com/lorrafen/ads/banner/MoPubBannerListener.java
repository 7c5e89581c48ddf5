/*
 * Gives no-op bodies for every MoPubView.BannerAdListener callback, so that a subclass such as the
 * controller's BannerCallback overrides only the events it needs.
 */
package com.lorrafen.ads.banner;

import androidx.annotation.NonNull;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubBannerListener implements MoPubView.BannerAdListener {

    @Override
    public void onBannerLoaded(@NonNull MoPubView banner) {
    }

    @Override
    public void onBannerFailed(@NonNull MoPubView banner, MoPubErrorCode errorCode) {
    }

    @Override
    public void onBannerClicked(@NonNull MoPubView banner) {
    }

    /**
     * Expand and collapse events are ignored unless a subclass overrides them.
     */
    @Override
    public void onBannerExpanded(@NonNull MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(@NonNull MoPubView banner) {
    }
}
