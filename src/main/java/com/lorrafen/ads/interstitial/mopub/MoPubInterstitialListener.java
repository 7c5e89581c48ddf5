/*
 * No-op base for wrapper-level interstitial callbacks, each receiving the wrapper rather than the
 * SDK object. The controller's inner listener overrides these methods and calls super first.
 */
package com.lorrafen.ads.interstitial.mopub;

import com.mopub.mobileads.MoPubErrorCode;

class MoPubInterstitialListener {
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    }
}
