// Stand-in for the MoPub SDK's CustomEventBanner (not served): the listener a mediated banner
// adapter reports to.
package com.mopub.mobileads;

import android.view.View;

public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerImpression();

        void onBannerClicked();

        void onLeaveApplication();
    }
}
