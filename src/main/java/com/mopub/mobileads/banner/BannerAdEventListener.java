/*
 * Relays Yandex banner ad events to a MoPub custom-event banner listener, one callback per event.
 * A successful load hands MoPub the AdView given at construction, a failed load passes through
 * ErrorCodeMapper, and an open is reported as a click. Closing is ignored.
 */
package com.mopub.mobileads.banner;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.utils.ErrorCodeMapper;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdView;

public final class BannerAdEventListener
    implements AdEventListener {

    private final AdView adView;
    private final CustomEventBanner.CustomEventBannerListener customEventBannerListener;
    private final ErrorCodeMapper errorCodeMapper;

    /**
     * Both arguments are stored as given, and no null check is made, so a null listener only fails
     * when the first event arrives.
     */
    public BannerAdEventListener(final AdView adView, final CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
        this.adView = adView;
        this.customEventBannerListener = customEventBannerListener;
        errorCodeMapper = new ErrorCodeMapper();
    }

    @Override
    public final void onAdClosed() {}

    @Override
    public final void onAdFailedToLoad(final AdRequestError adRequestError) {
        // The Yandex error code becomes a MoPub code, so code 4 is reported as NO_FILL, and any
        // unlisted code as UNSPECIFIED.
        final MoPubErrorCode moPubErrorCode = ErrorCodeMapper.toErrorCode(adRequestError);
        customEventBannerListener.onBannerFailed(moPubErrorCode);
    }

    @Override
    public final void onAdLeftApplication() {
        customEventBannerListener.onLeaveApplication();
    }

    @Override
    public final void onAdLoaded() {
        // Reports the view stored at construction, so it must be the AdView this listener was
        // attached to.
        customEventBannerListener.onBannerLoaded(adView);
    }

    @Override
    public final void onAdOpened() {
        customEventBannerListener.onBannerClicked();
    }

    public final void onAdImpressionTracked() {
        customEventBannerListener.onBannerImpression();
    }
}
