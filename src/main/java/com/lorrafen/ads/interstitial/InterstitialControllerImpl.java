/*
 * Drives a set of interstitial elements that a subclass supplies through elements(). Caching and
 * showing are gated on the server config, a local enable flag, foreground state and finished
 * mediator initialization; cache and show calls then run on elements on the main thread. Cache
 * retries are scheduled per serial number as timers held in mCacheDisposableMap, with delays taken
 * from mRetryTimeout. Two listeners patch element states: one started for each show attempt marks
 * a still-pending element as not shown, and one started in the constructor replays ad lifecycle
 * events half a second late. Caching stays blocked until a subclass calls
 * onMediationSdkInitialized.
 */
package com.lorrafen.ads.interstitial;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdLifecycleState;
import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdNetwork;
import com.lorrafen.ads.AdRetryTimeout;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.analytics.AdLimitedReason;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.utils.ThreadUtils;
import com.lorrafen.analytics.event.Event;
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

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InterstitialControllerImpl<I extends Interstitial> implements InterstitialControllerExt {

    protected static final long RETRY_NO_ACTIVITY_MS = 2000L;

    /**
     * Local on/off switch. mEnabledSubject mirrors it and starts at false, so each new subscriber
     * first receives the current value.
     */
    private final AtomicBoolean mEnabled = new AtomicBoolean(false);
    private final BehaviorSubject<Boolean> mEnabledSubject = BehaviorSubject.createDefault(false);
    /**
     * getAndSet lets initializeMediationSdk run at most once, however many times setConfig is
     * called.
     */
    private final AtomicBoolean mMediatorInitializeCalled = new AtomicBoolean(false);
    /**
     * Set only in onMediationSdkInitialized; canCache refuses every attempt until it is true.
     */
    private final AtomicBoolean mMediatorInitializeFinished = new AtomicBoolean(false);
    /**
     * True after moveForeground and false after moveBackground. Because it starts false, nothing
     * is cached or scheduled before the first moveForeground.
     */
    private final AtomicBoolean mRetryOnFail = new AtomicBoolean(false);

    /**
     * A PublishSubject gives subscribers only the callbacks emitted after they subscribe;
     * asInterstitialObservable adds the already-cached state on top.
     */
    protected final PublishSubject<Integer> mCallbackSubject = PublishSubject.create();
    private final InterstitialControllerLogger mLogger = new InterstitialControllerLogger();

    /**
     * Maps a serial number to its pending cache timer. There is at most one timer per serial
     * number because scheduleCache cancels the old one first. Access is guarded by synchronizing
     * on the map itself.
     */
    private final ArrayMap<Integer, Disposable> mCacheDisposableMap = new ArrayMap<>();

    private InterstitialConfig mConfig = InterstitialConfig.empty();
    /**
     * Built from the empty config and handed each new config in setConfig, so retry delays follow
     * the current config.
     */
    protected AdRetryTimeout mRetryTimeout = new AdRetryTimeout(mConfig);
    /**
     * Both timestamps start at 0, so the first delay checks in showInterstitial compare the whole
     * uptime against the configured delays.
     */
    private long mLastShowTime; //ts in Uptime time
    private long mLastRewardedShowTime; //ts in Uptime
    private Disposable mNotShownDisposable;

    public InterstitialControllerImpl() {
        // The lifecycle listener is subscribed at construction, so events that arrive before any
        // config is set are already handled.
        enableCallbackFix();
    }

    /**
     * Must be called when configuration changes
     */
    @Override
    public final void setConfig(@NonNull InterstitialConfig config, boolean isOldUser) {
        // The config is stored before the one-time SDK initialization, so any cache attempt
        // triggered during initialization sees the new config.
        this.mConfig = config;
        mRetryTimeout.setConfig(config);
        if (!mMediatorInitializeCalled.getAndSet(true)) {
            initializeMediationSdk(config);
        }
        // Runs on every call, after the first-time initialization.
        onConfigUpdate(config, isOldUser);
    }

    @Override
    public final Observable<Integer> asInterstitialObservable() {
        // Observable.create runs this block at each subscription. A subscriber that arrives while
        // an element is loaded gets STATE_CACHED at once, followed by live callbacks from the
        // merged subject.
        Observable<Integer> cachedCallback = Observable.create(emitter -> {
            if (isInterstitialCached())
                emitter.onNext(InterstitialCallback.STATE_CACHED);
            emitter.onComplete();
        });
        return mCallbackSubject.mergeWith(cachedCallback);
    }

    /**
     * Enables Interstitial
     */
    @Override
    @MainThread
    public final void enableInterstitial() {
        AdLog.i(LogTag.INTER, "Enable called");

        // compareAndSet makes a repeated enable a no-op; only the false-to-true switch emits and
        // tries to cache, and that attempt still passes through canCache.
        if (mEnabled.compareAndSet(false, true)) {
            mEnabledSubject.onNext(true);
            cacheInterstitial();
        } else {
            AdLog.w(LogTag.INTER, "Already enabled");
        }
    }

    @MainThread
    @Override
    public final void disableInterstitial() {
        AdLog.i(LogTag.INTER, "Disable called");

        // Pending timers are cancelled before observers hear false, so no scheduled attempt fires
        // after the switch turns off.
        if (mEnabled.compareAndSet(true, false)) {
            cancelPendingCache();
            mEnabledSubject.onNext(false);
        } else {
            AdLog.w(LogTag.INTER, "Already disabled");
        }
    }

    @Override
    public Observable<Boolean> isInterstitialEnabled() {
        return mEnabledSubject;
    }

    /**
     * Notify controller that mediation SDK has been initialized
     */
    protected final void onMediationSdkInitialized() {
        AdLog.i(LogTag.INTER, "Mediator successfully initialized");
        // The flag must be set before cacheInterstitial, because canCache checks it.
        mMediatorInitializeFinished.set(true);
        cacheInterstitial();
    }

    private long now() {
        // Uptime clock, the same base that setShown and setRewardedShown expect.
        return SystemClock.uptimeMillis();
    }

    private long delta(long ts) {
        return now() - ts;
    }

    /**
     * Must be called when app enters foreground
     */
    @Override
    public void moveForeground() {
        AdLog.i(LogTag.INTER, "Move foreground");
        // The flag is set first because canCache rejects the attempt while it is false.
        mRetryOnFail.set(true);
        cacheInterstitial();
    }

    @Override
    public void sessionStateChanged(int state) {
        // Only STOPPED resets the retry back-off; other session states are ignored.
        if (state == SessionState.STOPPED)
            mRetryTimeout.reset();
    }

    @Override
    public void connectionStateChanged(boolean connected) {
        if (connected) {
            // Reconnecting restarts the back-off and tries to cache at once.
            mRetryTimeout.reset();
            cacheInterstitial();
        }
    }

    /**
     * Must be called when app enters background
     * Cancels scheduled cache attempts
     */
    @Override
    public void moveBackground() {
        AdLog.i(LogTag.INTER, "Move background");
        // Clearing the flag makes scheduleCache and canCache refuse before the existing timers are
        // cancelled.
        mRetryOnFail.set(false);
        cancelPendingCache();
    }

    private void enableNotShownListener() {
        //If a client activity event arrives while an interstitial is still
        //waiting to be shown, mark that interstitial as not shown

        disableNotShownListener();
        // Any previous listener is disposed first, so at most one exists. take(1) reacts to the
        // first client activity event only; every element still in show-requested state at that
        // moment is marked NOT_SHOWN.
        mNotShownDisposable = AdNetwork.getClientActivityTracker(3)
                .take(1)
                .flatMap(activity -> elements())
                .filter(Interstitial::isShowRequested)
                .doOnNext(interstitial -> fixInterstitialState(interstitial, AdLifecycleState.NOT_SHOWN)) //Update state manually
                .subscribe();
    }

    protected final void disableNotShownListener() {
        // Safe to call repeatedly; the field is nulled after dispose.
        if (mNotShownDisposable != null) {
            mNotShownDisposable.dispose();
            mNotShownDisposable = null;
        }
    }

    private void enableCallbackFix() {
        //Shortly after each ad lifecycle event, fix interstitials whose state
        //didn't follow it (shown: still show requested, closed: still showing)

        AdNetwork.getAdLifecycleTracker()
                .concatMap(state -> Observable.just(state).delay(500, TimeUnit.MILLISECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(state ->
                        elements().map(interstitial -> new Pair<>(interstitial, state))
                )
                .filter(pair -> {
                    // SHOWN is acted on only for elements still show-requested, and CLOSED only
                    // for elements still showing (show requested, playing or clicked). Any other
                    // lifecycle state is dropped.
                    if (pair.second == AdLifecycleState.SHOWN) {
                        return pair.first.isShowRequested();
                    } else if (pair.second == AdLifecycleState.CLOSED) {
                        return pair.first.isShowing();
                    }
                    return false;
                })
                .doOnNext(pair -> fixInterstitialState(pair.first, pair.second))
                .subscribe();
    }

    /**
     * The base implementation only logs a label for the state and changes no element.
     */
    protected void fixInterstitialState(I interstitial, int state) {
        String from;
        switch (state) {
            case AdLifecycleState.NOT_SHOWN:
                from = "NOT SHOWN";
                break;
            case AdLifecycleState.SHOWN:
                from = "SHOWN";
                break;
            case AdLifecycleState.CLOSED:
                from = "CLOSED";
                break;
            default:
                from = "NotImplemented";
                break;
        }
        AdLog.i(LogTag.INTER, "Fix state: " + from);
    }

    /**
     * The gates are checked in order and the first failing one returns false: server config, local
     * switch, foreground flag, then mediator initialization.
     */
    private boolean canCache() {
        AdLog.v(LogTag.INTER, "Cache attempt");

        if (!mConfig.isEnabled()) {
            AdLog.i(LogTag.INTER, "Cache attempt failed: disabled on server.");
            return false;
        }

        if (!mEnabled.get()) {
            AdLog.i(LogTag.INTER, "Cache attempt failed: disabled locally.");
            return false;
        }

        if (!mRetryOnFail.get()) {
            AdLog.i(LogTag.INTER, "Cache attempt failed: retry now allowed.");
            return false;
        }

        if (!mMediatorInitializeFinished.get()) {
            AdLog.i(LogTag.INTER, "Cache attempt failed: mediator not initialized.");
            return false;
        }

        return true;
    }

    private void cacheInterstitial() {
        // The gates are checked on the calling thread. All pending timers are then cancelled so
        // that none fires a second attempt after this immediate one.
        if (!canCache()) return;
        cancelPendingCache();

        if (ThreadUtils.isMainThread()) {
            cacheOnMainThread();
        } else {
            // Off the main thread, the cache is posted to the main thread and this method returns
            // without waiting.
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::cacheOnMainThread)
                    .subscribe();
        }
    }

    protected final void cacheInterstitial(int serialNumber) {
        if (!canCache()) return;
        // Cancels only this serial number's timer, so other elements keep their back-off.
        cancelPendingCache(serialNumber);

        if (ThreadUtils.isMainThread()) {
            cacheOnMainThread(serialNumber);
        } else {
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> cacheOnMainThread(serialNumber))
                    .subscribe();
        }
    }

    protected void cacheOnMainThread() {
        // Every element whose own state allows caching gets cache(null), with no placement.
        elements()
                .filter(Interstitial::canCache)
                .doOnNext(interstitial -> interstitial.cache(null))
                .subscribe();
    }

    protected void cacheOnMainThread(int serialNumber) {
        // Same as above, but limited to the element with the given serial number.
        elements()
                .filter(interstitial -> interstitial.canCache() && interstitial.getSerialNumber() == serialNumber)
                .doOnNext(interstitial -> interstitial.cache(null))
                .subscribe();
    }

    @Override
    public final boolean isInterstitialCached(@NonNull String placement) {
        // A placement missing from the config returns false before any element is checked.
        if (!mConfig.hasPlacement(placement)) return false;
        return isInterstitialCached();
    }

    @Override
    public final boolean isInterstitialCached() {
        // Returns true as soon as any element reports loaded; for example, elements [false, true]
        // give true. Returning false needs elements() to complete. The call blocks the calling
        // thread.
        return elements()
                .map(Interstitial::isCached)
                .filter(ready -> ready)
                .defaultIfEmpty(false)
                .blockingFirst();
    }

    /**
     * Schedules interstitial cache attempt after the next
     * {@link #mRetryTimeout} timeout in milliseconds.
     *
     * @param serialNumber interstitial that will be cached after delay.
     */
    @MainThread
    protected final void scheduleCache(int serialNumber) {
        // The delay comes from mRetryTimeout.getNextTimeout() and is taken only while the app is
        // in the foreground.
        if (!mRetryOnFail.get()) return;
        scheduleCache(mRetryTimeout.getNextTimeout(), serialNumber);
    }

    /**
     * Schedules interstitial cache attempt.
     *
     * @param delay        desired delay before caching in milliseconds.
     * @param serialNumber interstitial that will be cached after delay.
     */
    @MainThread
    protected final void scheduleCache(long delay, int serialNumber) {
        // Repeats the foreground check for callers that pass their own delay.
        if (!mRetryOnFail.get()) return;

        // cancelPendingCache(serialNumber) locks the same monitor again, which Java monitors
        // allow.
        synchronized (mCacheDisposableMap) {
            cancelPendingCache(serialNumber);

            AdLog.v(LogTag.INTER, "Schedule cache in: " + delay);

            // When the timer fires it caches only this serial number's element and clears only its
            // timer, so other elements keep their own back-off.
            mCacheDisposableMap.put(
                    serialNumber,
                    Completable.timer(delay, TimeUnit.MILLISECONDS)
                            .doOnComplete(() -> cacheInterstitial(serialNumber))
                            .subscribe());
        }
    }

    @MainThread
    private void cancelPendingCache(int serialNumber) {
        synchronized (mCacheDisposableMap) {
            // remove returns null when no timer was scheduled for this serial number.
            Disposable disposable = mCacheDisposableMap.remove(serialNumber);
            if (disposable != null) {
                disposable.dispose();
            }
        }
    }

    @MainThread
    private void cancelPendingCache() {
        synchronized (mCacheDisposableMap) {
            // Removing through the iterator disposes and clears every timer in one pass without a
            // concurrent modification error.
            Iterator<Map.Entry<Integer, Disposable>> iterator = mCacheDisposableMap.entrySet().iterator();
            while (iterator.hasNext()) {
                iterator.next().getValue().dispose();
                iterator.remove();
            }
        }
    }

    /**
     * Shows interstitial ad.
     * <p>
     * May be called on any thread.
     *
     * @param placement desired placement
     * @return true if an interstitial accepted the show request,
     * false otherwise.
     */
    @Override
    public final boolean showInterstitial(@NonNull String placement) {
        // Gates run in order: server config, local switch, placement, interstitial delay, then
        // rewarded delay.
        AdLog.i(LogTag.INTER, "Show attempt");

        if (!mConfig.isEnabled()) {
            AdLog.i(LogTag.INTER, "Show attempt failed: disabled on server.");
            return false;
        }

        if (!mEnabled.get()) {
            AdLog.i(LogTag.INTER, "Show attempt failed: disabled locally.");
            return false;
        }

        if (!mConfig.hasPlacement(placement)) {
            AdLog.i(LogTag.INTER, "Show attempt failed: placement " + placement + " disabled");
            return false;
        }

        //Interstitial delay check
        if (delta(mLastShowTime) < mConfig.getDelay()) {
            AdLog.i(LogTag.INTER, "Show attempt failed: limited.");
            mLogger.logLimited(AdLimitedReason.INTER_TIME, mConfig.getDelay());
            return false;
        }

        //Rewarded delay check
        if (delta(mLastRewardedShowTime) < mConfig.getRewardedDelay()) {
            AdLog.i(LogTag.INTER, "Show attempt failed: limited by rewarded.");
            mLogger.logLimited(AdLimitedReason.REWARDED_TIME, mConfig.getRewardedDelay());
            return false;
        }

        // The not-shown listener is armed before show is called and disarmed again when no element
        // accepts or an error occurs, so a later activity event cannot match. Errors come back as
        // false.
        if (ThreadUtils.isMainThread()) {
            return Completable.fromAction(this::enableNotShownListener)
                    .andThen(showOnMainThread(placement))
                    .doOnSuccess(showCalled -> {
                        if (!showCalled)
                            disableNotShownListener();
                    })
                    .doOnError(throwable -> disableNotShownListener())
                    .onErrorReturnItem(false)
                    .blockingGet();
        } else {
            // Off the main thread, the work is moved to the main thread and the caller blocks
            // until the result is known.
            return Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::enableNotShownListener)
                    .andThen(showOnMainThread(placement))
                    .doOnSuccess(showCalled -> {
                        if (!showCalled)
                            disableNotShownListener();
                    })
                    .doOnError(throwable -> disableNotShownListener())
                    .onErrorReturnItem(false)
                    .blockingGet();
        }
    }

    @NonNull
    private Single<Boolean> showOnMainThread(@NonNull String placement) {
        // Elements are asked in order and the first to accept wins; firstOrError stops asking the
        // rest. When nothing accepts, the resulting error becomes false.
        return elements()
                .filter(interstitial -> interstitial.show(placement))
                .map(interstitial -> true)
                .firstOrError()
                .onErrorReturnItem(false);
    }

    @CheckResult
    @NonNull
    @Override
    public final Optional<Event> getShowingCreativeInfo() {
        // Returns the creative info of the first showing element, or an empty Optional when none
        // is showing.
        return elements()
                .filter(Interstitial::isShowing)
                .map(interstitial -> new Optional<>(interstitial.getCreativeInfo()))
                .defaultIfEmpty(new Optional<>(null))
                .blockingFirst();
    }

    @Override
    public Observable<ImpressionData> getRevenueObservable() {
        // Interleaves the revenue streams of every element that elements() emits.
        return Observable.merge(
                elements().map(interstitial -> interstitial.getLogger().getRevenueObservable())
        );
    }

    /**
     * @param time last time rewarded was shown in uptime milliseconds
     */
    @Override
    public void setRewardedShown(long time) {
        // Compared with uptime in showInterstitial against the rewarded delay.
        this.mLastRewardedShowTime = time;
    }

    /**
     * @param time last time interstitial was shown in uptime milliseconds
     */
    @Override
    public void setShown(long time) {
        // Compared with uptime in showInterstitial against the interstitial delay.
        this.mLastShowTime = time;
    }

    /**
     * Every query in this class goes through this source. isInterstitialCached and
     * getShowingCreativeInfo return their defaults only after it completes.
     */
    protected abstract Observable<I> elements();

    /**
     * Called at most once, from the first setConfig. The subclass must later call
     * onMediationSdkInitialized to unblock caching.
     */
    protected abstract void initializeMediationSdk(InterstitialConfig config);

    /**
     * Empty by default; called on every setConfig, after the first-time initialization.
     */
    protected void onConfigUpdate(InterstitialConfig config, boolean isOldUser) {
    }

}
