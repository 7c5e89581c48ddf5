// Stand-in for the MoPub SDK's MoPubView (not served): a banner that loads an ad for its ad unit
// through the stand-in AdLoader, shows it as a plain TextView and calls its BannerAdListener.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;
import com.mopub.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {

    public enum MoPubAdSize {
        HEIGHT_50(50), HEIGHT_90(90);

        private final int mHeight;

        MoPubAdSize(int height) {
            mHeight = height;
        }
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    /**
     * This interval is fixed here, whereas in the MoPub SDK the banner refresh interval comes with
     * the ad response, as set for the ad unit.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefresh = this::loadAd;
    private BannerAdListener mListener;
    private String mAdUnitId;
    private String mKeywords;
    private Map<String, Object> mLocalExtras = new HashMap<>();
    private MoPubAdSize mAdSize = MoPubAdSize.HEIGHT_50;
    private boolean mAutorefreshEnabled = true;
    private boolean mDestroyed;
    private int mAdHeight;
    /**
     * The response of the ad shown; MoPubInterstitial keeps its own here too.
     */
    AdResponse mAdResponse;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = new HashMap<>(localExtras);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setAdSize(MoPubAdSize adSize) {
        mAdSize = adSize;
    }

    public void setAutorefreshEnabled(boolean autorefreshEnabled) {
        mAutorefreshEnabled = autorefreshEnabled;
        if (!autorefreshEnabled) {
            mHandler.removeCallbacks(mRefresh);
        }
    }

    /**
     * Height in dp of the ad shown, 0 before the first ad.
     */
    public int getAdHeight() {
        return mAdHeight;
    }

    public AdResponse getAdResponse() {
        return mAdResponse;
    }

    public void loadAd() {
        System.out.println("MoPub: MoPubView.loadAd adUnitId=" + mAdUnitId + " size=" + mAdSize
                + " keywords=" + mKeywords + " localExtras=" + mLocalExtras);
        mHandler.removeCallbacks(mRefresh);
        if (mDestroyed) {
            return;
        }
        if (TextUtils.isEmpty(mAdUnitId)) {
            mHandler.post(() -> onFailed(MoPubErrorCode.MISSING_AD_UNIT_ID));
            return;
        }
        final String adUnitId = mAdUnitId;
        final MoPubAdSize adSize = mAdSize;
        AdLoader.load(getContext(), adUnitId, "banner", mKeywords, new AdLoader.Listener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onFailed(MoPubErrorCode.NO_CONNECTION);
            }

            @Override
            public void onSuccess(AdResponse adResponse) {
                onLoaded(adUnitId, adSize, adResponse);
            }
        });
    }

    private void onLoaded(String adUnitId, MoPubAdSize adSize, AdResponse adResponse) {
        if (mDestroyed) {
            return;
        }
        mAdResponse = adResponse;
        mAdHeight = adSize.mHeight;
        final TextView ad = new TextView(getContext());
        ad.setText("MoPub ad " + adUnitId + "\n" + adResponse.getCustomEventClassName());
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setOnClickListener(v -> {
            System.out.println("MoPub: banner clicked " + adUnitId);
            if (mListener != null) {
                mListener.onBannerClicked(this);
            }
        });
        removeAllViews();
        addView(ad, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(adSize.mHeight * getResources().getDisplayMetrics().density)));
        System.out.println("MoPub: banner loaded " + adUnitId);
        if (mListener != null) {
            mListener.onBannerLoaded(this);
        }
        scheduleRefresh();
    }

    private void onFailed(MoPubErrorCode errorCode) {
        if (mDestroyed) {
            return;
        }
        System.out.println("MoPub: banner failed " + mAdUnitId + ": " + errorCode);
        if (mListener != null) {
            mListener.onBannerFailed(this, errorCode);
        }
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        if (mAutorefreshEnabled) {
            mHandler.postDelayed(mRefresh, REFRESH_INTERVAL_MS);
        }
    }

    public void destroy() {
        System.out.println("MoPub: MoPubView.destroy adUnitId=" + mAdUnitId);
        mDestroyed = true;
        mHandler.removeCallbacks(mRefresh);
        mListener = null;
        removeAllViews();
    }
}
