package com.lorrafen.ads.fullscreen;

import com.lorrafen.ads.AdsManager;
import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.rate.RateManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Merges interstitial, rewarded, cross-promo and rate events into one shown/finished stream, and
 * tracks whether any of them is visible.
 */
public class FullscreenAdControllerImpl implements FullscreenAdController {

    private final AdsManager mAdsManager;
    private final RateManager mRateManager;
    private final Observable<Integer> mAdStateObservable;
    private final BehaviorSubject<Boolean> mAdVisibilityObservable;

    public FullscreenAdControllerImpl(AdsManager adsManager,
                                      CrossPromo crossPromo,
                                      RateManager rateManager) {
        mAdsManager = adsManager;
        mRateManager = rateManager;

        // Every source is mapped to a common state: 101 - fullscreen unit shown, 102 - finished
        mAdStateObservable = Observable.merge(
                mAdsManager.asInterstitialObservable()
                        .filter(status -> status == 2 || status == 5)
                        .map(status -> {
                            // The filter passes only 2 and 5, so default never runs. It throws if
                            // the filter and the switch disagree.
                            switch (status) {
                                case 2:
                                    return 101;
                                case 5:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        }),
                mAdsManager.asRewardedObservable()
                        .filter(status -> status == 2 || status == 5)
                        .map(status -> {
                            switch (status) {
                                case 2:
                                    return 101;
                                case 5:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        }),
                crossPromo.asCrossPromoObservable()
                        .filter(status -> status == 101 || status == 102)
                        .map(status -> {
                            // Cross-promo already emits 101/102, which pass through unchanged.
                            switch (status) {
                                case 101:
                                    return 101;
                                case 102:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        }),
                mRateManager.asObservable()
                        .filter(status -> status == 1 || status == 2)
                        .map(status -> {
                            // Rate values 1 and 2 map to shown and finished.
                            switch (status) {
                                case 1:
                                    return 101;
                                case 2:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        })
        ).share();

        // Starts at false, so subscribers get a value before any ad event.
        mAdVisibilityObservable = BehaviorSubject.createDefault(false);

        // This subscription is never disposed, so share() keeps the four sources connected for
        // this object's lifetime. Outside subscribers join that connection and see only later
        // events. distinctUntilChanged drops repeated shown or finished values.
        mAdStateObservable
                .map(status -> status == 101)
                .distinctUntilChanged()
                .doOnNext(mAdVisibilityObservable::onNext)
                .subscribe();
    }

    @Override
    public Observable<Integer> getAdStateObservable() {
        return mAdStateObservable;
    }

    @Override
    public Observable<Boolean> getAdVisibilityObservable() {
        return mAdVisibilityObservable;
    }
}
