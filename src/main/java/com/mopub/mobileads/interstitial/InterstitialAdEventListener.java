/*
 * Forwards Yandex interstitial events to a MoPub custom-event interstitial listener. Load, show,
 * dismissal and impression map one-to-one. An open is reported as a click, and a load failure
 * first has its code translated by ErrorCodeMapper. The generic close callback does nothing,
 * because dismissal reaches MoPub through onInterstitialDismissed instead.
 */
package com.mopub.mobileads.interstitial;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.utils.ErrorCodeMapper;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialEventListener;

public final class InterstitialAdEventListener
    implements InterstitialEventListener {

    private final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener;
    private final ErrorCodeMapper errorCodeMapper;

    public InterstitialAdEventListener(
        final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener) {
        this.customEventInterstitialListener = customEventInterstitialListener;
        errorCodeMapper = new ErrorCodeMapper();
    }

    @Override
    public final void onAdClosed() {}

    @Override
    public final void onAdLeftApplication() {
        customEventInterstitialListener.onLeaveApplication();
    }

    @Override
    public final void onAdOpened() {
        // MoPub has no separate "opened" event here, so an open counts as a click.
        customEventInterstitialListener.onInterstitialClicked();
    }

    public final void onAdImpressionTracked() {
        customEventInterstitialListener.onInterstitialImpression();
    }

    @Override
    public final void onInterstitialDismissed() {
        customEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public final void onInterstitialFailedToLoad(final AdRequestError adRequestError) {
        // A Yandex code with no listed mapping, such as 6, is reported as UNSPECIFIED.
        final MoPubErrorCode moPubErrorCode = ErrorCodeMapper.toErrorCode(adRequestError);
        customEventInterstitialListener.onInterstitialFailed(moPubErrorCode);
    }

    @Override
    public final void onInterstitialLoaded() {
        customEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public final void onInterstitialShown() {
        customEventInterstitialListener.onInterstitialShown();
    }
}
