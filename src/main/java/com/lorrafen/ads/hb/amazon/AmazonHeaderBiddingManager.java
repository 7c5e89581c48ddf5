/*
 * Fetches Amazon bids for the configured banner and interstitial slots and caches each response's
 * keyword string per ad type. A config change either initializes the SDK, which sets up the base
 * class refill listener, or clears everything when the config is disabled. fillUpBidCache asks
 * only for slots whose type has no cached bid and runs one request at a time on an IO thread.
 * Results reach the cache through addToCache, which in turn feeds the debounced refill.
 */
package com.lorrafen.ads.hb.amazon;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.hb.HeaderBiddingSdkManager;
import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.utils.DeviceUtils;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AmazonHeaderBiddingManager extends HeaderBiddingSdkManager<String> implements DTBAdCallback {

    private final boolean mIsTablet;
    private AmazonConfig mConfig;
    private Disposable mBidCacheDisposable;

    public AmazonHeaderBiddingManager(Context context) {
        super(context);

        // Tablets get the larger banner size in fillUpBidCache; the value is fixed at
        // construction.
        mIsTablet = DeviceUtils.isTablet(mContext);
        mConfig = AmazonConfig.empty();
    }

    @Override
    protected void initialize() {
        // When the SDK is already set up, only the refill listener is reset, so a later config
        // change does not register the app key again.
        if (AdRegistration.isInitialized()) {
            onInitialized();
            return;
        }
        AdLog.v(LogTag.SDK, "%s HB. Initialization", getSdkName());
        AdRegistration.getInstance(mConfig.getAppKey(), mContext);
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);

        if (mDebug) {
            AdRegistration.enableLogging(true);
            AdRegistration.enableTesting(true);
        }


        AdLog.v(LogTag.SDK, "%s HB. Initialized", getSdkName());
        onInitialized();
    }

    public synchronized void setConfig(AmazonConfig config) {
        //Amazon is disabled for bellow API 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // An equal config changes nothing, so the SDK is not reinitialized and the cache survives.
        if (mConfig.equals(config)) {
            return;
        }

        mConfig = config;
        AdLog.v(LogTag.SDK, "Amazon HB. Config update");
        // Enabling goes through initialize, which resets the refill listener and so also disposes
        // any in-flight request subscription. Disabling clears the listener, the request and all
        // cached bids.
        if (isEnabled()) {
            initialize();
        } else {
            disposeAll();
            AdLog.v(LogTag.SDK, "Amazon HB. Disabled via config");
        }
    }

    @Override
    protected synchronized void fillUpBidCache() {
        if (!isEnabled()) {
            return;
        }

        List<DTBAdSize> slotsSizes = new ArrayList<>();
        String bannerSlotUuid = mConfig.getBannerSlotUuid();
        // A slot is requested only when its UUID is set and its type has no cached bid; the banner
        // size is 728x90 on tablets and 320x50 otherwise.
        if (!TextUtils.isEmpty(bannerSlotUuid) && isNeedToFillUpCache(AdType.BANNER)) {
            DTBAdSize bannerSlotSize = new DTBAdSize(mIsTablet ? 728 : 320, mIsTablet ? 90 : 50, bannerSlotUuid);
            slotsSizes.add(bannerSlotSize);
        }
        String interstitialSlotUuid = mConfig.getInterstitialSlotUuid();
        if (!TextUtils.isEmpty(interstitialSlotUuid) && isNeedToFillUpCache(AdType.INTERSTITIAL)) {
            DTBAdSize.DTBInterstitialAdSize interstitialSize = new DTBAdSize.DTBInterstitialAdSize(interstitialSlotUuid);
            slotsSizes.add(interstitialSize);
        }

        if (slotsSizes.isEmpty()) {
            AdLog.d(LogTag.SDK, "Amazon HB. Cache is full");
            return;
        }

        // Only one request runs at a time: while the last one is live, this call does nothing, and
        // a finished one is removed from mDisposable before a new one is added.
        if (mBidCacheDisposable != null && !mBidCacheDisposable.isDisposed()) {
            return;
        }
        if (mBidCacheDisposable != null) {
            mDisposable.remove(mBidCacheDisposable);
        }
        AdLog.v(LogTag.SDK, "Amazon HB. Request Bid");
        mBidCacheDisposable = Single
                .create((SingleOnSubscribe<DTBAdResponse>) e -> {
                    DTBAdRequest request = new DTBAdRequest();

                    request.setSizes(slotsSizes.toArray(new DTBAdSize[0]));

                    AdLog.d(LogTag.SDK, "Amazon HB. Fill up cache: " + slotsSizes.toString());
                    request.loadAd(new DTBAdCallback() {
                        @Override
                        public void onFailure(AdError adError) {
                            e.onError(new Exception(adError.getMessage()));
                        }

                        @Override
                        public void onSuccess(DTBAdResponse response) {
                            e.onSuccess(response);
                        }
                    });
                })
                .doOnError(throwable -> {
                    AdLog.e(LogTag.SDK, "Amazon HB. Failed to load a bid", throwable);
                })
                .doOnSuccess(response -> {
                    // Each ad slot in the response is matched back to a type by UUID, and every
                    // matched type stores the same keyword string from the whole response; unknown
                    // slots are skipped.
                    for (DTBAdSize size : response.getDTBAds()) {
                        AdType adType = getAdType(size.getSlotUUID());
                        if (adType == null) {
                            continue;
                        }
                        addToCache(adType, response.getMoPubKeywords());
                    }
                })
                .doOnError(throwable -> {
                    AdLog.e(LogTag.SDK, "Amazon HB. Error on parsing response", throwable);
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
        mDisposable.add(mBidCacheDisposable);
    }

    /**
     * When disabled, returns null without touching the cache, so no refill is started.
     */
    public String getBid(AdType adType) {
        if (!isEnabled()) {
            return null;
        }
        String bid = super.getBid(adType);
        AdLog.v(LogTag.SDK, "Amazon HB. Bid for %s = %s", adType, bid);
        return bid;
    }

    @Override
    public boolean isEnabled() {
        return mConfig.isEnabled();
    }

    @Override
    public void onFailure(AdError adError) {
        AdLog.e(LogTag.SDK, "Amazon HB. Failed to load a bid: " + adError.getMessage());
    }

    /**
     * Applies the same slot-to-type caching as the request path, for responses delivered to this
     * object as the callback.
     */
    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        for (DTBAdSize size : dtbAdResponse.getDTBAds()) {
            AdType adType = getAdType(size.getSlotUUID());
            if (adType == null) {
                continue;
            }
            addToCache(adType, dtbAdResponse.getMoPubKeywords());
        }
    }

    /**
     * Banner is checked first, so if both UUIDs are equal a slot maps to banner; null means the
     * slot belongs to neither type.
     */
    private AdType getAdType(String slotUUID) {
        if (slotUUID.equals(mConfig.getBannerSlotUuid())) {
            return AdType.BANNER;
        } else if (slotUUID.equals(mConfig.getInterstitialSlotUuid())) {
            return AdType.INTERSTITIAL;
        }
        return null;
    }

    @Override
    public String getSdkName() {
        return "Amazon";
    }
}
