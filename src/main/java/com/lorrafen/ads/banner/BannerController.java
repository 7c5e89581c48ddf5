package com.lorrafen.ads.banner;

import android.widget.FrameLayout;

import io.reactivex.Observable;

public interface BannerController {

    /**
     * The position argument's getPosition() supplies the Gravity flags.
     */
    void showBanner(BannerPosition position, FrameLayout bannerContainer);
    void disableBanner();
    void enableBanner();
    void hideBanner();

    int getBannerHeight();

    /**
     * @return observable of the banner enabled state. True - enabled.
     */
    Observable<Boolean> isBannerEnabled();
}
