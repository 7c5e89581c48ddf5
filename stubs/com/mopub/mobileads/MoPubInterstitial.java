// Stand-in for the MoPub SDK's MoPubInterstitial (not served): loads a full-screen ad for its ad unit
// through the stand-in AdLoader, shows it in the stand-in MoPubActivity and calls its
// InterstitialAdListener (loaded, failed, shown, clicked, dismissed).
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;
import com.mopub.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity mActivity;
    private final String mAdUnitId;
    private final MoPubView mView;
    private InterstitialAdListener mListener;
    private String mKeywords;
    private Map<String, Object> mLocalExtras = new HashMap<>();
    private boolean mReady;
    private boolean mDestroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
        mView = new MoPubView(activity);
        mView.setAdUnitId(adUnitId);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = new HashMap<>(localExtras);
    }

    /**
     * The view that holds the response of the loaded ad.
     */
    public MoPubView getView() {
        return mView;
    }

    public void load() {
        System.out.println("MoPub: MoPubInterstitial.load adUnitId=" + mAdUnitId + " keywords=" + mKeywords
                + " localExtras=" + mLocalExtras);
        if (mDestroyed) {
            return;
        }
        mReady = false;
        if (TextUtils.isEmpty(mAdUnitId)) {
            new Handler(Looper.getMainLooper()).post(() -> onFailed(MoPubErrorCode.MISSING_AD_UNIT_ID));
            return;
        }
        AdLoader.load(mActivity, mAdUnitId, "interstitial", mKeywords, new AdLoader.Listener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every load error becomes NO_CONNECTION here, while MoPub picks the code from the
                // error, such as NO_FILL for an empty response.
                onFailed(MoPubErrorCode.NO_CONNECTION);
            }

            @Override
            public void onSuccess(AdResponse adResponse) {
                if (mDestroyed) {
                    return;
                }
                mView.mAdResponse = adResponse;
                // A loaded ad stays ready until it is shown or destroyed, while MoPub's
                // interstitial reports EXPIRED when a loaded ad goes unshown for a few hours.
                mReady = true;
                System.out.println("MoPub: interstitial loaded " + mAdUnitId);
                if (mListener != null) {
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    private void onFailed(MoPubErrorCode errorCode) {
        if (mDestroyed) {
            return;
        }
        System.out.println("MoPub: interstitial failed " + mAdUnitId + ": " + errorCode);
        if (mListener != null) {
            mListener.onInterstitialFailed(this, errorCode);
        }
    }

    /**
     * Starts the ad screen; false when no loaded ad is waiting to be shown.
     */
    public boolean show() {
        System.out.println("MoPub: MoPubInterstitial.show adUnitId=" + mAdUnitId + " ready=" + mReady);
        if (!mReady || mDestroyed) {
            return false;
        }
        mReady = false;
        MoPubActivity.start(mActivity, mAdUnitId, 0, new MoPubActivity.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onInterstitialShown(MoPubInterstitial.this);
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(MoPubInterstitial.this);
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onDismissed() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        System.out.println("MoPub: MoPubInterstitial.destroy adUnitId=" + mAdUnitId);
        mDestroyed = true;
        mReady = false;
        mListener = null;
        mView.destroy();
    }
}
