/*
 * Drives a single MoPub interstitial wrapper, serial number 1, through the shared controller base.
 * It waits for MoPub SDK init, passes config ad units to the wrapper, and caches only once a valid
 * client activity exists. Each cache fetches the current bid, turns it into MoPub keywords and
 * asks the wrapper to load; a false result reschedules that serial number after the no-activity
 * retry delay. Wrapper callbacks return through the inner listener, which advances the wrapper's
 * state. Only when that transition is accepted does it emit controller callbacks, reset the retry
 * timer or schedule the next cache.
 */
package com.lorrafen.ads.interstitial.mopub;

import static com.lorrafen.ads.interstitial.InterstitialState.STATE_CLICKED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_CLOSED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_LOADED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_LOAD_FAILED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_PLAYING;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.lorrafen.ads.AdLifecycleState;
import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdNetwork;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.hb.BidProvider;
import com.lorrafen.ads.interstitial.Interstitial;
import com.lorrafen.ads.interstitial.InterstitialCallback;
import com.lorrafen.ads.interstitial.InterstitialControllerImpl;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.mopub.MoPubManager;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;
import com.lorrafen.lifecycle.activity.ActivityTracker;
import com.mopub.mobileads.MoPubErrorCode;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class MoPubInterstitialController extends InterstitialControllerImpl<MoPubInterstitial> {
    private final MoPubManager mMoPubManager;
    private BidProvider mBiddingManager;

    /**
     * The only element: elements() always emits just this wrapper.
     */
    private MoPubInterstitial mMainInter;

    public MoPubInterstitialController(@NonNull Context context,
                                       @NonNull MoPubManager moPubManager,
                                       @NonNull Lifecycle lifecycle,
                                       @NonNull BidProvider biddingManager) {
        super();

        mMoPubManager = moPubManager;
        mBiddingManager = biddingManager;

        ActivityTracker activityTracker = lifecycle.getActivityTracker();
        mMainInter = new MoPubInterstitial(activityTracker, context, new InterstitialListener(), 1);
    }

    @Override
    protected void initializeMediationSdk(@NonNull InterstitialConfig config) {
        // Completion of SDK initialization is handled on the main thread; nothing runs until the
        // completable completes.
        mMoPubManager.getSdkInitCompletable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::onMediationSdkInitialized)
                .subscribe();
    }

    @Override
    protected void onConfigUpdate(@NonNull InterstitialConfig config, boolean isOldUser) {
        super.onConfigUpdate(config, isOldUser);
        // The base handling runs first, then the wrapper stages the new ad unit and the old-user
        // flag.
        mMainInter.setConfig(isOldUser, config.getAdUnit());
    }

    @Override
    @NonNull
    protected Observable<MoPubInterstitial> elements() {
        return Observable.just(mMainInter);
    }

    @Override
    public void moveForeground() {
        super.moveForeground();
        // On return to the foreground, each element gets a chance to log a miss-click.
        elements()
                .doOnNext(MoPubInterstitial::logMissClickIfAble)
                .subscribe();
    }

    /**
     * Emits the first tracked activity that is created, started or resumed, belongs to the client
     * and is not finishing. If the source ends without one, singleOrError signals an error, which
     * is logged.
     */
    private Single<Activity> asValidActivitySingle() {
        // activity tracker states 100, 101, 102
        return Lifecycle.asActivityTracker()
                .asActivityInStateObservable(ActivityState.CREATED, ActivityState.STARTED, ActivityState.RESUMED)
                .filter(AdNetwork::isClientActivity)
                .filter(activity -> !activity.isFinishing())
                .take(1)
                .singleOrError()
                .doOnError(e -> AdLog.e(LogTag.INTER, "Error on observeValidActivity", e));
    }

    @Override
    protected void fixInterstitialState(@NonNull MoPubInterstitial interstitial, int state) {
        super.fixInterstitialState(interstitial, state);

        switch (state) {
            case AdLifecycleState.NOT_SHOWN:
            case AdLifecycleState.CLOSED:
                // Not shown and closed are both settled by replaying the SDK dismiss callback,
                // which moves the wrapper to closed and starts the next cache. Shown replays the
                // shown callback, and any other state gets only the base handling.
                interstitial.onInterstitialDismissed(interstitial.getInterstitial());
                break;
            case AdLifecycleState.SHOWN:
                interstitial.onInterstitialShown(interstitial.getInterstitial());
                break;
        }
    }

    @Override
    protected void cacheOnMainThread() {
        // The activity itself is discarded; it only gates caching. Each cacheable element is
        // cached, and the pair keeps its serial number so a failed attempt is retried for that
        // element after RETRY_NO_ACTIVITY_MS.
        asValidActivitySingle()
                .ignoreElement()
                .andThen(elements())
                .filter(Interstitial::canCache)
                .map(interstitial -> new Pair<>(interstitial.getSerialNumber(), cache(interstitial)))
                .filter(pair -> !pair.second)
                .doOnNext(pair -> scheduleCache(RETRY_NO_ACTIVITY_MS, pair.first))
                .subscribe();
    }

    @Override
    protected void cacheOnMainThread(int number) {
        // Works like the no-argument form but only for the element with the given serial number,
        // such as 1 for the main wrapper.
        asValidActivitySingle()
                .ignoreElement()
                .andThen(elements())
                .filter(interstitial -> (interstitial.canCache() && interstitial.getSerialNumber() == number))
                .map(interstitial -> new Pair<>(interstitial.getSerialNumber(), cache(interstitial)))
                .filter(pair -> !pair.second)
                .doOnNext(pair -> scheduleCache(RETRY_NO_ACTIVITY_MS, pair.first))
                .subscribe();
    }

    private boolean cache(@NonNull final MoPubInterstitial interstitial) {
        String bid = mBiddingManager.getBid(AdType.INTERSTITIAL);
        // The bid, which may be null, is merged with MoPub's other keywords, and the resulting
        // string is what the wrapper hands to the SDK as its bid.
        String keywords = mMoPubManager.newKeywordsBuilder()
                .add(bid)
                .build();
        return interstitial.cache(keywords);
    }

    /**
     * Each callback first asks the wrapper for the matching state transition. A refused transition
     * ends the callback there, so no controller callback is emitted and no cache is scheduled.
     */
    private class InterstitialListener extends MoPubInterstitialListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            super.onInterstitialLoaded(interstitial);

            AdLog.v(LogTag.INTER, "[CALLBACK] onInterstitialLoaded");
            if (!interstitial.attemptStateTransition(STATE_LOADED)) return;

            // A successful load resets the retry timeout before the cached state is announced.
            mRetryTimeout.reset();

            mCallbackSubject.onNext(InterstitialCallback.STATE_CACHED);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            super.onInterstitialFailed(interstitial, errorCode);

            AdLog.v(LogTag.INTER, "[CALLBACK] onInterstitialFailed: " + errorCode);
            if (!interstitial.attemptStateTransition(STATE_LOAD_FAILED)) return;

            // A failed load schedules another cache attempt for the same wrapper.
            scheduleCache(interstitial.getSerialNumber());
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            super.onInterstitialShown(interstitial);

            AdLog.v(LogTag.INTER, "[CALLBACK] onInterstitialShown");
            if (!interstitial.attemptStateTransition(STATE_PLAYING)) return;

            // Playback has begun, so the not-shown listener is disabled before the shown state is
            // announced.
            disableNotShownListener();

            mCallbackSubject.onNext(InterstitialCallback.STATE_SHOWN);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            super.onInterstitialClicked(interstitial);

            AdLog.v(LogTag.INTER, "[CALLBACK] onInterstitialClicked");
            if (!interstitial.attemptStateTransition(STATE_CLICKED)) return;

            mCallbackSubject.onNext(InterstitialCallback.STATE_CLICKED);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            super.onInterstitialDismissed(interstitial);

            AdLog.v(LogTag.INTER, "[CALLBACK] onInterstitialDismissed");
            if (!interstitial.attemptStateTransition(STATE_CLOSED)) return;

            mCallbackSubject.onNext(InterstitialCallback.STATE_CLOSED);
            // The close is announced first, then a fresh cache starts for the same wrapper.
            cacheInterstitial(interstitial.getSerialNumber());
        }
    }
}
