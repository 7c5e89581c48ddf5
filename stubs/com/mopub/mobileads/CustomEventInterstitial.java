// Stand-in for the MoPub SDK's CustomEventInterstitial (not served): the listener a mediated
// interstitial adapter reports to.
package com.mopub.mobileads;

public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialImpression();

        void onInterstitialClicked();

        void onInterstitialDismissed();

        void onLeaveApplication();
    }
}
