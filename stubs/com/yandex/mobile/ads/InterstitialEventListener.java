// Stand-in for the Yandex Mobile Ads SDK's InterstitialEventListener (not served): an
// interstitial's events.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {

    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();

    void onInterstitialDismissed();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onInterstitialLoaded();

    void onInterstitialShown();
}
