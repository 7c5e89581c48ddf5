/*
 * Tracks whether a fullscreen unit is on screen by merging four streams into one state stream:
 * interstitial and rewarded from AdsManager, cross-promo, and the rate dialog. Each source keeps
 * only its shown and closed events, turned into the shared codes 101 and 102. The merged stream is
 * shared, so all subscribers use one upstream subscription. The constructor subscribes once to
 * drive a visibility subject, so both streams are live from construction onward.
 */
package com.lorrafen.ads.fullscreen;

import com.lorrafen.ads.AdsManager;
import com.lorrafen.ads.interstitial.InterstitialCallback;
import com.lorrafen.ads.rewarded.RewardedCallback;
import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.crosspromo.CrossPromoCallback;
import com.lorrafen.rate.RateCallback;
import com.lorrafen.rate.RateManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class FullscreenAdControllerImpl implements FullscreenAdController {

    private final AdsManager mAdsManager;
    private final RateManager mRateManager;
    private final Observable<Integer> mAdStateObservable;
    private final BehaviorSubject<Boolean> mAdVisibilityObservable;

    public FullscreenAdControllerImpl(AdsManager adsManager,
                                      CrossPromo crossPromo,
                                      RateManager rateManager) {
        // The cross-promo source is used only to build the merged stream and is not kept as a
        // field.
        mAdsManager = adsManager;
        mRateManager = rateManager;

        // Every source is mapped to a common state: 101 - fullscreen unit shown, 102 - finished
        mAdStateObservable = Observable.merge(
                mAdsManager.asInterstitialObservable()
                        .filter(status -> status == InterstitialCallback.STATE_SHOWN
                                || status == InterstitialCallback.STATE_CLOSED)
                        .map(status -> {
                            // The default branches cannot be reached, because each filter above
                            // lets through only the two states its switch handles.
                            switch (status) {
                                case InterstitialCallback.STATE_SHOWN:
                                    return 101;
                                case InterstitialCallback.STATE_CLOSED:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        }),
                mAdsManager.asRewardedObservable()
                        .filter(status -> status == RewardedCallback.STATE_SHOWN
                                || status == RewardedCallback.STATE_CLOSED)
                        .map(status -> {
                            switch (status) {
                                case RewardedCallback.STATE_SHOWN:
                                    return 101;
                                case RewardedCallback.STATE_CLOSED:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        }),
                crossPromo.asCrossPromoObservable()
                        .filter(status -> status == CrossPromoCallback.SHOWN
                                || status == CrossPromoCallback.CLOSED)
                        .map(status -> {
                            switch (status) {
                                case CrossPromoCallback.SHOWN:
                                    return 101;
                                case CrossPromoCallback.CLOSED:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        }),
                mRateManager.asObservable()
                        .filter(status -> status == RateCallback.STATE_SHOWN
                                || status == RateCallback.STATE_CLOSED)
                        .map(status -> {
                            switch (status) {
                                case RateCallback.STATE_SHOWN:
                                    return 101;
                                case RateCallback.STATE_CLOSED:
                                    return 102;
                                default:
                                    throw new IllegalStateException();
                            }
                        })
        ).share();

        // Starts at false so a subscriber sees "not visible" before any unit has been shown; as a
        // BehaviorSubject it replays the latest value to each new subscriber.
        mAdVisibilityObservable = BehaviorSubject.createDefault(false);

        // Maps 101 to true and 102 to false and drops repeats, so states 101, 101, 102 push true
        // and then false. The first value always passes, so a 102 arriving before any 101 pushes a
        // second false after the default.
        mAdStateObservable
                .map(status -> status == 101)
                .distinctUntilChanged()
                .doOnNext(mAdVisibilityObservable::onNext)
                .subscribe();
    }

    /**
     * Being shared, this stream gives a late subscriber only the states emitted after it
     * subscribes, not earlier ones.
     */
    @Override
    public Observable<Integer> getAdStateObservable() {
        return mAdStateObservable;
    }

    @Override
    public Observable<Boolean> getAdVisibilityObservable() {
        return mAdVisibilityObservable;
    }
}
