/*
 * Obtains BidMachine header-bidding bids for banner and interstitial ads and stores them through
 * the base manager's cache. setConfig decides whether the SDK gets initialized or all pending work
 * is disposed. fillUpBidCache gives each enabled ad type at most one in-flight request, which is
 * bridged from BidMachine's callback API into an RxJava Single, turned into a keyword string and
 * stored with addToCache. getBid reads a cached string and coarsens its bm_pf price into a bucket
 * before handing it out. The two request disposables are shared state, also registered in the base
 * class's mDisposable container.
 */
package com.lorrafen.ads.hb.bidmachine;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.hb.BidUtils;
import com.lorrafen.ads.hb.HeaderBiddingSdkManager;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;
import com.lorrafen.extensions.TextExtKt;
import com.mopub.mobileads.BidMachineUtils;

import io.bidmachine.AdRequest;
import io.bidmachine.BidMachine;
import io.bidmachine.BidMachineFetcher;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;

public class BidMachineHeaderBiddingManager extends HeaderBiddingSdkManager<String> {

    private static final String SELLER_ID = "33";

    /**
     * Starts as the empty config, so getBid returns null and fillUpBidCache does nothing until
     * setConfig supplies an enabled one.
     */
    private BidMachineConfig mConfig = BidMachineConfig.empty();

    private Disposable mBannerBidCacheDisposable;
    private Disposable mInterBidCacheDisposable;

    public BidMachineHeaderBiddingManager(@NonNull final Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        // Once the SDK is up, a call from setConfig skips initialization and goes straight to
        // onInitialized.
        if (BidMachine.isInitialized()) {
            onInitialized();
        } else {
            AdLog.v(LogTag.SDK, "%s HB. Initialization", getSdkName());
            // SDK logging is switched on only in debug mode, before BidMachine.initialize is
            // called.
            if (mDebug) {
                BidMachine.setLoggingEnabled(true);
            }

            BidMachine.initialize(mContext, SELLER_ID, () -> {
                AdLog.v(LogTag.SDK, "%s HB. Initialized", getSdkName());
                onInitialized();
            });

        }
    }

    public synchronized void setConfig(@NonNull final BidMachineConfig config) {
        // An equal config is ignored, so delivering the same settings again neither re-initializes
        // nor disposes pending requests.
        if (!mConfig.equals(config)) {
            mConfig = config;
            AdLog.v(LogTag.SDK, "BidMachine HB. Config update");
            if (isEnabled()) {
                initialize();
            } else {
                disposeAll();
                AdLog.v(LogTag.SDK, "BidMachine HB. Disabled via config");
            }
        }
    }

    @Nullable
    @Override
    public String getBid(@NonNull final AdType adType) {
        // A disabled manager hands out nothing, whatever the base class still holds.
        if (!isEnabled()) {
            return null;
        }

        // Takes the raw keyword string the base class holds for this type, then coarsens its
        // price; pfToRange passes null through.
        final String preRangeBid = super.getBid(adType);
        final String formattedBid = pfToRange(preRangeBid, adType);

        AdLog.v(LogTag.SDK, "BidMachine HB. Bid for %s = %s ( %s )", adType, formattedBid, preRangeBid);
        return formattedBid;
    }

    @Override
    public String getSdkName() {
        return "BidMachine";
    }

    @Override
    public boolean isEnabled() {
        return mConfig.isEnabled();
    }

    @Override
    protected void fillUpBidCache() {
        if (!isEnabled()) {
            return;
        }

        if (mConfig.isBannerEnabled()) {
            // Only one request per ad type runs at a time: a live disposable means a bid is still
            // being fetched, and a finished one is removed from the shared container before it is
            // replaced.
            if (mBannerBidCacheDisposable == null || mBannerBidCacheDisposable.isDisposed()) {
                if (mBannerBidCacheDisposable != null) {
                    mDisposable.remove(mBannerBidCacheDisposable);
                }

                if (isNeedToFillUpCache(AdType.BANNER)) {
                    mBannerBidCacheDisposable = requestBannerBid()
                            .filter(TextExtKt::nonEmpty)
                            .doOnSuccess(bid -> addToCache(AdType.BANNER, bid))
                            .doOnError(throwable -> AdLog.e(LogTag.SDK, "BidMachine HB. Error on caching", throwable))
                            .onErrorReturnItem("")
                            .subscribe();
                    mDisposable.add(mBannerBidCacheDisposable);
                }
            }
        }

        if (mConfig.isInterEnabled()) {
            // Same single-request rule as the banner branch, applied to interstitials.
            if (mInterBidCacheDisposable == null || mInterBidCacheDisposable.isDisposed()) {
                if (mInterBidCacheDisposable != null) {
                    mDisposable.remove(mInterBidCacheDisposable);
                }

                if (isNeedToFillUpCache(AdType.INTERSTITIAL)) {
                    mInterBidCacheDisposable = requestInterBid()
                            .filter(TextExtKt::nonEmpty)
                            .doOnSuccess(bid -> addToCache(AdType.INTERSTITIAL, bid))
                            .doOnError(throwable -> AdLog.e(LogTag.SDK, "BidMachine HB. Error on caching", throwable))
                            .onErrorReturnItem("")
                            .subscribe();
                    mDisposable.add(mInterBidCacheDisposable);
                }
            }
        }
    }

    @NonNull
    private Single<String> requestBannerBid() {
        AdLog.v(LogTag.SDK, "BidMachine HB. Request Bid for Banner");
        // Bridges BidMachine's listener callbacks into a Single: success emits the request object,
        // while failure and expiry both become errors.
        return Single.<BannerRequest>create(emitter -> {
            final BannerRequest bannerRequest = new BannerRequest.Builder()
                    .setSize(BannerSize.Size_320x50)
                    .setListener(new AdRequest.AdRequestListener<BannerRequest>() {
                        @Override
                        public void onRequestSuccess(final BannerRequest bannerRequest, final AuctionResult auctionResult) {
                            emitter.onSuccess(bannerRequest);
                        }

                        @Override
                        public void onRequestFailed(final BannerRequest bannerRequest, final BMError bmError) {
                            emitter.onError(new Exception(bmError.getMessage()));
                        }

                        @Override
                        public void onRequestExpired(final BannerRequest bannerRequest) {
                            emitter.onError(new Exception("onRequestExpired"));
                        }
                    })
                    .build();
            // Starts the auction; one of the listener callbacks above then ends the Single.
            bannerRequest.request(mContext);
        })
                .map(BidMachineFetcher::fetch)
                .map(BidMachineUtils::toMopubKeywords)
                .doOnError(throwable -> AdLog.e(LogTag.SDK, "BidMachine HB. Error on Banner bid request: %s", throwable.getLocalizedMessage()))
                .onErrorReturnItem("") // return empty response in case of error
                .subscribeOn(Schedulers.io());
    }

    @NonNull
    private Single<String> requestInterBid() {
        AdLog.v(LogTag.SDK, "BidMachine HB. Request Bid for Inter");
        // Same bridge as the banner request but with no size set; errors likewise collapse to an
        // empty string.
        return Single.<InterstitialRequest>create(emitter -> {
            final InterstitialRequest interstitialRequest = new InterstitialRequest.Builder()
                    .setListener(new AdRequest.AdRequestListener<InterstitialRequest>() {
                        @Override
                        public void onRequestSuccess(final InterstitialRequest interstitialRequest,
                                                     final AuctionResult auctionResult) {
                            emitter.onSuccess(interstitialRequest);
                        }

                        @Override
                        public void onRequestFailed(final InterstitialRequest interstitialRequest, final BMError bmError) {
                            emitter.onError(new Exception(bmError.getMessage()));
                        }

                        @Override
                        public void onRequestExpired(final InterstitialRequest interstitialRequest) {
                            emitter.onError(new Exception("onRequestExpired"));
                        }
                    })
                    .build();
            interstitialRequest.request(mContext);
        })
                .map(BidMachineFetcher::fetch)
                .map(BidMachineUtils::toMopubKeywords)
                .doOnError(throwable -> AdLog.e(LogTag.SDK, "BidMachine HB. Error on Inter bid request: %s", throwable.getLocalizedMessage()))
                .onErrorReturnItem("") // return empty response in case of error
                .subscribeOn(Schedulers.io());
    }

    @Nullable
    private String pfToRange(@Nullable final String bid, @NonNull final AdType adType) {
        // Null, and strings without a bm_pf entry, are returned unchanged.
        if (bid == null || !bid.contains("bm_pf")) {
            return bid;
        }

        HashMap<String, String> map = BidUtils.decodeBid(bid);
        final float value = Float.parseFloat(map.get("bm_pf"));

        if (adType == AdType.BANNER) {
            if (value < 10) {
                final float step = 0.1f;
                // Banner prices round up to the next 0.1 step: 2.37 gives 23.7, which truncates to
                // 23, plus one is 24, formatted as "2.4". Prices of 10 or more collapse to "10+".
                final int numberOfSteps = (int) (value / step) + 1;

                map.put("bm_pf", String.format(Locale.US, "%.1f", step * numberOfSteps));
            } else {
                map.put("bm_pf", "10+");
            }
        } else {
            if (value < 30) {
                final float step = 1.0f;
                // Interstitial prices round up to the next whole unit: 12.5 gives 12, plus one is
                // 13, formatted as "13". Prices of 30 or more become "30+".
                final int numberOfSteps = (int) (value / step) + 1;

                map.put("bm_pf", String.format(Locale.US, "%d", (int) (step * numberOfSteps)));
            } else {
                map.put("bm_pf", "30+");
            }
        }
        // The other keywords in the decoded map are re-encoded untouched alongside the bucketed
        // bm_pf.
        return BidUtils.encodeBid(map);
    }

}
