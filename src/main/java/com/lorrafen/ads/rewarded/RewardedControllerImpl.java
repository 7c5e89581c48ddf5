/*
 * Coordinates caching and showing of rewarded ads across the units a subclass exposes through
 * elements(). A cache attempt needs the server config, the local switch, foreground retry
 * permission, a finished mediation SDK init and no unit already cached or loading. It then runs
 * cacheOnMainThread on the main thread, while scheduleCache retries after a delay taken from
 * AdRetryTimeout. Showing checks the same switches plus the placement, falls back to cross-promo
 * when nothing is cached, and blocks until a cached unit accepts show on the main thread.
 * Lifecycle events feed fixRewardedState when SHOWN or CLOSED arrives while a unit is still in an
 * earlier state.
 */
package com.lorrafen.ads.rewarded;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.ads.AdLifecycleState;
import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdNetwork;
import com.lorrafen.ads.AdRetryTimeout;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.rewarded.config.RewardedConfig;
import com.lorrafen.ads.utils.ThreadUtils;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.crosspromo.CrossPromoCallback;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.session.SessionState;
import com.lorrafen.rx.Optional;
import com.mopub.network.ImpressionData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RewardedControllerImpl<R extends Rewarded> implements RewardedControllerExt {

    /**
     * The local switch toggled by enableRewardedVideo and disableRewardedVideo; mEnabledSubject
     * mirrors it for subscribers and starts at false.
     */
    private final AtomicBoolean mEnabled;
    private final BehaviorSubject<Boolean> mEnabledSubject;
    /**
     * Makes sure initializeMediationSdk runs on the first setConfig only;
     * mMediatorInitializeFinished is set later by onMediationSdkInitialized.
     */
    private final AtomicBoolean mMediatorInitializeCalled;
    private final AtomicBoolean mMediatorInitializeFinished;
    /**
     * True only between moveForeground and moveBackground, and false initially, so nothing caches
     * before the first moveForeground.
     */
    private final AtomicBoolean mRetryOnFail;

    /**
     * Every subscriber of asRewardedObservable receives the codes emitted here; as a
     * PublishSubject it keeps no last value, so late subscribers miss earlier codes.
     */
    @NonNull
    protected final PublishSubject<Integer> mCallbackSubject;

    private final CrossPromo mCrossPromo;
    /**
     * The pending delayed cache created by scheduleCache, cleared by cancelPendingCache.
     */
    private Disposable mCacheDisposable;
    private Disposable mNotShownDisposable;
    private RewardedConfig mConfig;
    protected AdRetryTimeout mRetryTimeout;

    public RewardedControllerImpl() {
        mEnabled = new AtomicBoolean(false);
        mEnabledSubject = BehaviorSubject.createDefault(false);
        mMediatorInitializeCalled = new AtomicBoolean(false);
        mMediatorInitializeFinished = new AtomicBoolean(false);
        mRetryOnFail = new AtomicBoolean(false);

        mCallbackSubject = PublishSubject.create();
        mCrossPromo = CrossPromo.getInstance();

        // Holds an empty config until setConfig runs; canCache and showRewardedVideo read
        // whichever config is current.
        mConfig = RewardedConfig.empty();
        mRetryTimeout = new AdRetryTimeout(mConfig);

        // Subscribed in the constructor, so lifecycle corrections are active from the moment the
        // controller exists.
        enableCallbackFix();
    }

    @CallSuper
    @Override
    public final void setConfig(@NonNull RewardedConfig config, boolean isOldUser) {
        mConfig = config;
        mRetryTimeout.setConfig(config);

        // getAndSet lets only the first setConfig start SDK init, even when setConfig is called
        // again or concurrently.
        if (!mMediatorInitializeCalled.getAndSet(true)) {
            initializeMediationSdk(config);
        }

        // This subclass hook runs on every setConfig, after the first call has started SDK init.
        onConfigUpdate(config, isOldUser);
    }

    protected void onConfigUpdate(@NonNull RewardedConfig config, boolean isOldUser) {
    }

    /**
     * Initialize Rewarded Network SDK. Need to call {@link #onMediationSdkInitialized()} in success case
     *
     * @param config current config
     */
    protected abstract void initializeMediationSdk(@NonNull RewardedConfig config);

    @Override
    public final Observable<Integer> asRewardedObservable() {
        // On each subscription this emits STATE_CACHED once if a unit or a cross-promo rewarded is
        // ready, then completes, so a new subscriber learns the current readiness.
        final Observable<Integer> internalObservable = Observable.create(emitter -> {
            if (isRewardedVideoCached() || mCrossPromo.isRewardedReadyToShow()) {
                emitter.onNext(RewardedCallback.STATE_CACHED);
            }
            emitter.onComplete();
        });
        return mCallbackSubject.mergeWith(internalObservable)
                .mergeWith(mCrossPromo.asCrossPromoRewardedObservable().map(state -> {
                    // Map cross promo rewarded states to rewarded callback states
                    switch (state) {
                        case CrossPromoCallback.SHOWN:
                            return RewardedCallback.STATE_SHOWN;

                        case CrossPromoCallback.CLOSED:
                            return RewardedCallback.STATE_CLOSED;

                        case CrossPromoCallback.REWARD:
                            return RewardedCallback.STATE_COMPLETED;
                    }
                    // Cross-promo states with no mapping become 0, which is not a RewardedCallback
                    // code, and still reach subscribers.
                    return 0;
                }));
    }

    protected abstract Observable<R> elements();

    @Override
    public final void enableRewardedVideo() {
        AdLog.i(LogTag.REWARDED, "Enable called");
        // compareAndSet turns repeated enable calls into no-ops; only the change from false to
        // true notifies subscribers and tries to cache.
        if (mEnabled.compareAndSet(false, true)) {
            mEnabledSubject.onNext(true);
            cacheRewardedVideo();
        } else {
            AdLog.w(LogTag.REWARDED, "Already enabled");
        }
    }

    @Override
    public final void disableRewardedVideo() {
        AdLog.i(LogTag.REWARDED, "Disable called");
        // Cancels any scheduled retry before notifying subscribers; units already cached or
        // loading are left as they are.
        if (mEnabled.compareAndSet(true, false)) {
            cancelPendingCache();
            mEnabledSubject.onNext(false);
        } else {
            AdLog.w(LogTag.REWARDED, "Already disabled");
        }
    }

    @Override
    public Observable<Boolean> isRewardedEnabled() {
        return mEnabledSubject;
    }

    protected final void onMediationSdkInitialized() {
        AdLog.i(LogTag.REWARDED, "Mediator successfully initialized");
        // Set before cacheRewardedVideo so that its canCache check passes the mediator step.
        mMediatorInitializeFinished.set(true);
        cacheRewardedVideo();
    }

    @CallSuper
    @Override
    public final void moveForeground() {
        AdLog.i(LogTag.REWARDED, "Move foreground");
        // Moving to the foreground allows caching again and tries a cache at once.
        mRetryOnFail.set(true);
        cacheRewardedVideo();
    }

    @Override
    public void sessionStateChanged(int state) {
        if (state == SessionState.STOPPED) {
            // A stopped session resets the retry timeout; no cache attempt is made here.
            mRetryTimeout.reset();
        }
    }

    @Override
    public void connectionStateChanged(boolean isConnected) {
        if (isConnected) {
            // Resets the retry timeout, then tries a cache at once.
            mRetryTimeout.reset();
            cacheRewardedVideo();
        }
    }

    @CallSuper
    @Override
    public final void moveBackground() {
        AdLog.i(LogTag.REWARDED, "Move background");
        mRetryOnFail.set(false);
        // Cancels a pending retry; canCache also fails in the background because mRetryOnFail is
        // now false.
        cancelPendingCache();
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    private void enableNotShownListener() {
        // Disposes any earlier listener, so at most one is active.
        disableNotShownListener();
        // Waits for the first event from the client activity tracker, then sends every unit still
        // SHOW_REQUESTED to fixRewardedState as NOT_SHOWN.
        mNotShownDisposable = AdNetwork.getClientActivityTracker(3)
                .take(1)
                .flatMap(activity -> elements())
                .filter(Rewarded::isShowRequested)
                .doOnNext(rewarded -> fixRewardedState(rewarded, AdLifecycleState.NOT_SHOWN))
                .subscribe();
    }

    protected final void disableNotShownListener() {
        if (mNotShownDisposable != null) {
            mNotShownDisposable.dispose();
            mNotShownDisposable = null;
        }
    }

    private void enableCallbackFix() {
        final long delaySeconds = 2;

        // switchMap restarts the 2-second delay on each new lifecycle event, so only an event
        // followed by 2 s of quiet is checked; for example, SHOWN followed by CLOSED 1 s later
        // checks only CLOSED. concatMap then pairs that event with every unit in turn.
        AdNetwork.getAdLifecycleTracker()
                .switchMap(callback -> Observable.just(callback).delay(delaySeconds, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(callback -> elements().map(rewarded -> new Pair<>(rewarded, callback)))
                .filter(pair -> {
                    // A SHOWN event selects units still SHOW_REQUESTED, a CLOSED event selects
                    // units still in any showing state, and other events are dropped.
                    if (pair.second == AdLifecycleState.SHOWN) {
                        return pair.first.isShowRequested();
                    } else if (pair.second == AdLifecycleState.CLOSED) {
                        return pair.first.isShowing();
                    }
                    return false;
                })
                .doOnNext(pair -> fixRewardedState(pair.first, pair.second))
                .subscribe();
    }

    /** Method can be called when Rewarded Video Ad wasn't shown or not closed correctly. */
    protected void fixRewardedState(R rewarded, int callbackState) {
        // The base version only logs a label for the callback state.
        String state;
        switch (callbackState) {
            case AdLifecycleState.NOT_SHOWN:
                state = "NOT SHOWN";
                break;
            case AdLifecycleState.SHOWN:
                state = "SHOWN";
                break;
            case AdLifecycleState.CLOSED:
                state = "CLOSED";
                break;
            default:
                state = "NotImplemented";
        }
        AdLog.i(LogTag.REWARDED, "Fix state: " + state);
    }

    private boolean canCache() {
        AdLog.v(LogTag.REWARDED, "Cache attempt");
        // The checks run in this order, and only the first one that fails is logged.
        if (!mConfig.isEnabled()) {
            AdLog.i(LogTag.REWARDED, "Cache attempt failed: disabled on server.");
            return false;
        }

        if (!mEnabled.get()) {
            AdLog.i(LogTag.REWARDED, "Cache attempt failed: disabled locally.");
            return false;
        }

        if (!mRetryOnFail.get()) {
            AdLog.i(LogTag.REWARDED, "Cache attempt failed: retry now allowed.");
            return false;
        }

        if (!mMediatorInitializeFinished.get()) {
            AdLog.i(LogTag.REWARDED, "Cache attempt failed: mediator not initialized.");
            return false;
        }

        // isCachedOrLoading blocks on elements(), so any unit that is loading or loaded stops a
        // new cache.
        if (isCachedOrLoading()) {
            AdLog.i(LogTag.REWARDED, "Cache attempt failed: already cached or loading.");
            return false;
        }
        return true;
    }

    protected final void cacheRewardedVideo() {
        if (canCache()) {
            // Drops a pending delayed retry because a cache is starting now.
            cancelPendingCache();

            if (ThreadUtils.isMainThread()) {
                cacheOnMainThread();
            } else {
                // Off the main thread, cacheOnMainThread is posted to the main thread and this
                // method returns without waiting for it.
                Completable.complete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(this::cacheOnMainThread)
                        .subscribe();
            }
        }
    }

    /**
     * Runs on the main thread, after canCache has passed.
     */
    protected abstract void cacheOnMainThread();

    protected final void scheduleCache() {
        // Keeps at most one delayed retry at a time.
        cancelPendingCache();

        final long cacheTimeout = mRetryTimeout.getNextTimeout();
        AdLog.v(LogTag.REWARDED, "Schedule cache in: " + cacheTimeout);

        // When the timer fires it calls cacheRewardedVideo, so every canCache check runs again,
        // and a state change in the meantime can stop the attempt.
        mCacheDisposable = Completable.timer(cacheTimeout, TimeUnit.MILLISECONDS)
                .doOnComplete(this::cacheRewardedVideo)
                .subscribe();
    }

    private void cancelPendingCache() {
        if (mCacheDisposable != null) {
            mCacheDisposable.dispose();
            mCacheDisposable = null;
        }
    }

    /**
     * @param placement placement string
     * @return true if Rewarded video is cached and placement enabled to be shown
     */
    @Override
    public final boolean isRewardedVideoCached(@NonNull String placement) {
        // The placement is checked first, so an unknown placement returns false without querying
        // the units.
        return mConfig.hasPlacement(placement) && isRewardedVideoCached();
    }

    @Override
    public boolean isRewardedVideoCached() {
        // True if any unit is LOADED. No units, or an error from elements(), gives false;
        // blockingFirst waits for the first true or for elements() to complete.
        return elements().map(Rewarded::isCached)
                .filter(b -> b)
                .defaultIfEmpty(false)
                .onErrorReturnItem(false)
                .blockingFirst();
    }

    private boolean isCachedOrLoading() {
        return elements().map(element -> element.isCached() || element.isLoading())
                .filter(b -> b)
                .defaultIfEmpty(false)
                .onErrorReturnItem(false)
                .blockingFirst();
    }

    @Override
    public final boolean showRewardedVideo(@NonNull String placement) {
        AdLog.i(LogTag.REWARDED, "Show attempt");
        if (!mConfig.isEnabled()) {
            AdLog.i(LogTag.REWARDED, "Show attempt failed: disabled on server.");
            return false;
        }

        if (!mEnabled.get()) {
            AdLog.i(LogTag.REWARDED, "Show attempt failed: disabled locally.");
            return false;
        }

        if (!mConfig.hasPlacement(placement)) {
            AdLog.i(LogTag.REWARDED, "Show attempt failed: placement " + placement + " disabled");
            return false;
        }

        // With no cached unit, a cross-promo rewarded is tried, but only when the resumed activity
        // is a FragmentActivity; otherwise the result is false.
        if (!isRewardedVideoCached()) {
            AdLog.i(LogTag.REWARDED, "Show attempt failed: not cached.");

            if (mCrossPromo.isRewardedReadyToShow()) {
                final Activity resumedActivity = Lifecycle.asActivityTracker().getResumedActivity();
                if (resumedActivity instanceof FragmentActivity) {
                    AdLog.i(LogTag.REWARDED, "Attempt to show CrossPromo");
                    return mCrossPromo.showRewarded((FragmentActivity) resumedActivity);
                }
            } else {
                AdLog.i(LogTag.REWARDED, "Attempt to show CrossPromo failed. Not cached");
            }
            return false;
        }

        // The not-shown listener is enabled before show so that a show that never starts can be
        // corrected; a false or failed show disables it again.
        if (ThreadUtils.isMainThread()) {
            return Completable.fromAction(this::enableNotShownListener)
                    .andThen(showOnMainThread(placement))
                    .doOnSuccess(canShow -> {
                        if (!canShow) {
                            disableNotShownListener();
                        }
                    })
                    .doOnError(throwable -> disableNotShownListener())
                    .onErrorReturnItem(false)
                    .blockingGet();
        } else {
            // Off the main thread, the same chain is moved to the main thread while blockingGet
            // waits on the calling thread for the result.
            return Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::enableNotShownListener)
                    .andThen(showOnMainThread(placement))
                    .doOnSuccess(canShow -> {
                        if (!canShow) {
                            disableNotShownListener();
                        }
                    })
                    .doOnError(throwable -> disableNotShownListener())
                    .onErrorReturnItem(false)
                    .blockingGet();
        }
    }

    private Single<Boolean> showOnMainThread(@NonNull String placement) {
        // Offers show to each cached unit in order until one returns true; if none does, the
        // result is false.
        return elements()
                .filter(Rewarded::isCached)
                .filter(rewarded -> rewarded.show(placement))
                .map(rewarded -> true)
                .firstOrError()
                .onErrorReturnItem(false);
    }

    /**
     * Obtain currently showing creative data
     *
     * @return Optional data of currently showing ad
     */
    @Override
    public final Optional<Event> getShowingCreativeInfo() {
        // Returns the first showing unit's creative info wrapped in an Optional, or an Optional
        // holding null when no unit is showing.
        return elements().filter(Rewarded::isShowing)
                .map(rewarded -> new Optional<>(rewarded.getCreativeInfo()))
                .defaultIfEmpty(new Optional<>(null))
                .blockingFirst();
    }

    @Override
    public Observable<ImpressionData> getRevenueObservable() {
        // Merges the revenue streams of every unit emitted by elements() into one observable.
        return Observable.merge(elements().map(rewarded -> rewarded.getLogger()
                .getRevenueObservable()));
    }
}
