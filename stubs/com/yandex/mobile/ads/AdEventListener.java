// Stand-in for the Yandex Mobile Ads SDK's AdEventListener (not served): a banner's events.
package com.yandex.mobile.ads;

public interface AdEventListener {

    void onAdClosed();

    void onAdFailedToLoad(AdRequestError error);

    void onAdLeftApplication();

    void onAdLoaded();

    void onAdOpened();
}
