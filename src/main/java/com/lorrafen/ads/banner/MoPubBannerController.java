/*
 * Shows a MoPub banner through a two-slot view switcher attached to an activity's container, gated
 * by both the server config and a local enable flag. showBanner runs on the main thread through a
 * chain of checks, then follows that activity's lifecycle, builds two ad views, sets the current
 * ad unit, attaches the switcher, resumes the swap timer and starts loading. The per-slot mLoaded
 * and mLoading flags are shared by the load path, the listener callbacks and SwapTimer, and they
 * decide what gets loaded and what gets shown. In precache mode the hidden slot is loaded and the
 * timer swaps it in; otherwise slot 0 reloads after every successful load. After a configured
 * number of swaps the ad unit switches, and a session stop resets that rotation; hideBanner undoes
 * show.
 */
package com.lorrafen.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdRetryTimeout;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.R;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.hb.BidProvider;
import com.lorrafen.ads.hb.BidUtils;
import com.lorrafen.ads.mopub.MoPubManager;
import com.lorrafen.ads.utils.DeviceUtils;
import com.lorrafen.ads.utils.ThreadUtils;
import com.lorrafen.ads.utils.Timer;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionState;
import com.lorrafen.rx.Optional;
import com.mopub.common.MoPub;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.lorrafen.ads.LogTag.BANNER;
import static com.lorrafen.ads.LogTag.SDK;

/**
 * View and flag work is routed to the main thread by posting through
 * Completable.observeOn(AndroidSchedulers.mainThread()), and most methods that touch views or
 * flags are synchronized on this controller.
 */
public final class MoPubBannerController implements BannerControllerExt {

    @NonNull
    private final MoPubBannerLogger mAdLogger;
    @NonNull
    private final Context mContext;
    @NonNull
    private final BidProvider mBiddingManager;
    @NonNull
    private final MoPubManager mMoPubManager;

    /**
     * Holds the two configured ad unit ids and yields the current one; incrementSwitchCounter
     * switches it, and a session stop resets it.
     */
    @NonNull
    private final BannerAdUnitHolder mAdUnitHolder = new BannerAdUnitHolder();
    /**
     * compareAndSet on this flag lets only one enable or disable call make the transition and
     * emit.
     */
    @NonNull
    private final AtomicBoolean mEnabled;
    /**
     * Being a BehaviorSubject, it replays the latest enabled state to each new subscriber,
     * starting from false.
     */
    @NonNull
    private final BehaviorSubject<Boolean> mEnabledSubject;
    @Nullable
    private BannerPosition mPosition;
    /**
     * Counts swaps since the last session stop and is never reset at the barrier, so the ad unit
     * switches at most once per session: with a barrier of 3 it switches on the 3rd swap but not
     * the 6th; a barrier of 0 never matches.
     */
    private int mSwitchCounter;
    private int mSwitchBarrier;

    @Nullable
    private SwapTimer mTimer;
    /**
     * Remembers a resume or suspend request made while no timer exists, so the timer created on
     * the first precache load starts only if the activity was last resumed.
     */
    private boolean mCanStartTimer;

    @NonNull
    private BannerSwitcher mBannerSwitcher;
    /**
     * Null whenever the banner is not shown; showOnUiThread refuses to run again while it is set.
     */
    @Nullable
    private MoPubView[] mBanners;

    /**
     * Index 0 and 1 match the two views; loaded means holding an ad not yet swapped in, and
     * loading means a request is in flight. Both arrays are replaced with all-false arrays on
     * destroy.
     */
    private boolean[] mLoaded;
    private boolean[] mLoading;

    private boolean mPrecacheEnabled; //cache both banner
    /**
     * elapsedRealtime of the last activity stop; it stays 0 until the first stop, so the expiry
     * check is skipped on the first start.
     */
    private long mStoppedTime;

    /**
     * True only while in the foreground; failed loads schedule a retry only then.
     */
    private boolean mRetryOnFail;

    @NonNull
    private String mPlacement;

    /**
     * In precache mode ShowTime is the swap timer period; in standard mode it is the delay before
     * slot 0 reloads. LoadTime delays loading the empty slot on a timer tick.
     */
    private long mPrecacheTimeShow;
    private long mPrecacheTimeLoad;

    @NonNull
    private BannerConfig mConfig;

    @Nullable
    private FrameLayout mContainer;

    private long mExpirationTime;

    /**
     * Supplies growing retry delays; reset on a successful load, on session stop and on reconnect.
     */
    @NonNull
    private AdRetryTimeout mRetryTimeout;

    /**
     * The single scheduled delayed load; loadOnAnyThread cancels the previous one before
     * scheduling, so at most one is pending.
     */
    @Nullable
    private Disposable mLoadDisposable;
    @Nullable
    private Disposable mBannerActivityDisposable;

    /**
     * A PublishSubject, so only current subscribers get each loaded creative's info; nothing is
     * replayed.
     */
    @NonNull
    private Subject<Optional<Event>> mLoadedSubject = PublishSubject.create();
    private boolean mIsOldUser;

    /**
     * Starts disabled, with an empty config, bottom position and placement "default"; the switch
     * counter subscription is made here for the controller's whole life and is not stored.
     */
    public MoPubBannerController(@NonNull Context context,
                          @NonNull BidProvider biddingManager,
                          @NonNull MoPubManager moPubManager) {
        mContext = context;
        mBiddingManager = biddingManager;
        mMoPubManager = moPubManager;
        mEnabled = new AtomicBoolean(false);
        mEnabledSubject = BehaviorSubject.createDefault(mEnabled.get());
        mCanStartTimer = false;
        mLoaded = new boolean[2];
        mLoading = new boolean[2];
        mRetryOnFail = false;
        mPlacement = "default";
        mConfig = BannerConfig.empty();
        mRetryTimeout = new AdRetryTimeout(mConfig);
        mPosition = BannerPosition.BOTTOM;
        mBannerSwitcher = new BannerSwitcher(mContext);
        mBannerSwitcher.setInAnimation(mContext, android.R.anim.slide_in_left);
        mBannerSwitcher.setOutAnimation(mContext, android.R.anim.slide_out_right);

        mAdLogger = new MoPubBannerLogger(context, this);
        initSwitchCounter();
    }

    @Override
    public void setConfig(@NonNull BannerConfig config, boolean isOldUser) {
        // Only copies settings; nothing is shown or loaded here, though already created views get
        // the new ad unit id.
        mConfig = config;
        mRetryTimeout.setConfig(config);

        mIsOldUser = isOldUser;
        mAdUnitHolder.setAdUnits(config.getFirstAdUnit(), config.getSecondAdUnit());

        mSwitchBarrier = config.getSwitchBarrier();
        mPlacement = config.getPlacement();
        mExpirationTime = config.getExpirationTime();
        mPrecacheEnabled = config.isPrecacheEnabled();
        mPrecacheTimeShow = config.getPrecacheTimeShow();
        mPrecacheTimeLoad = config.getPrecacheTimeLoad();
        syncAdUnitId();
    }

    /**
     * An empty id leaves the views on their previous id; with no views it does nothing, which is
     * why showOnUiThread calls it again after createViews.
     */
    private synchronized void syncAdUnitId() {
        final String adUnitId = mAdUnitHolder.getAdUnit();
        if (TextUtils.isEmpty(adUnitId)) return;

        if (mBanners != null) {
            AdLog.d(BANNER, "set adUnitId: " + adUnitId);
            for (MoPubView banner : mBanners) {
                banner.setAdUnitId(adUnitId);
            }
        }
    }

    @Override
    public int getBannerHeight() {
        return mContext.getResources()
                .getDimensionPixelSize(R.dimen.banner_height);
    }

    /**
     * A zero banner_height dimension turns the banner off entirely.
     */
    private boolean isSupported() {
        return getBannerHeight() > 0;
    }

    /* *********************
     * Subscribe
     * *********************/

    @Override
    public void enableBanner() {
        AdLog.i(BANNER, "Enable called");

        // The server check comes first, so a server-disabled banner cannot be enabled and no event
        // is emitted.
        if (!mConfig.isEnabled()) {
            AdLog.w(BANNER, "Unable to enable: banner disabled on server");
        } else if (mEnabled.compareAndSet(false, true)) {
            mEnabledSubject.onNext(true);
        } else {
            AdLog.w(BANNER, "Already enabled");
        }
    }

    @Override
    public void disableBanner() {
        AdLog.i(BANNER, "Disable called");

        if (mEnabled.compareAndSet(true, false)) {
            mEnabledSubject.onNext(false);

            // Hiding is always posted to the main thread, even when disableBanner is already
            // called there.
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::hideBanner) // call on ui thread
                    .subscribe();
        } else {
            AdLog.w(BANNER, "Already disabled");
        }
    }

    @Override
    public Observable<Boolean> isBannerEnabled() {
        return mEnabledSubject;
    }

    /* *********************
     * Show
     * *********************/

    @Override
    public void showBanner(@NonNull BannerPosition position, @NonNull FrameLayout container) {
        mPosition = position;
        mContainer = container;
        show();
    }

    private void show() {
        if (ThreadUtils.isMainThread()) {
            showOnUiThread();
        } else {
            showOnAnyThread();
        }
    }

    private void showOnAnyThread() {
        Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::showOnUiThread) // call on ui thread
                .subscribe();
    }

    /**
     * Each failed check returns before any state changes; the mBanners check stops a second show
     * from building duplicate views.
     */
    private synchronized void showOnUiThread() {
        AdLog.i(BANNER, "Show attempt");

        if (!mConfig.isEnabled()) {
            AdLog.i(BANNER, "Show attempt failed: disabled on server.");
            return;
        }

        if (!mEnabled.get()) {
            AdLog.i(BANNER, "Show attempt failed: disabled locally.");
            return;
        }

        if (!isSupported()) {
            AdLog.i(BANNER, "Show attempt failed: unsupported.");
            return;
        }

        if (!mAdUnitHolder.hasAdUnits()) {
            AdLog.i(BANNER, "Show attempt failed: no adUnits.");
            return;
        }

        if (mBanners != null) {
            AdLog.e(BANNER, "Show attempt failed: already shown");
            return;
        }

        // Only an activity that is created, started or resumed can host the views.
        Activity activity = Lifecycle.asActivityTracker().getActivityInState(ActivityState.CREATED, ActivityState.STARTED, ActivityState.RESUMED);
        if (activity == null) {
            AdLog.e(BANNER, "Show attempt failed: no valid activity found");
            return;
        }

        if (mContainer == null) {
            mContainer = activity.findViewById(android.R.id.content);
        }

        //1. subscribe to banner lifecycle
        mBannerActivityDisposable = Lifecycle.asActivityObservable()
                .filter(it -> it.getSecond() == activity)
                .doOnNext(it -> {
                    switch (it.getFirst()) {
                        case ActivityState.STARTED:
                            onActivityStart();
                            break;
                        case ActivityState.STOPPED:
                            onActivityStop();
                            break;
                        case ActivityState.DESTROYED:
                            onActivityDestroy();
                            break;
                    }
                })
                .takeUntil(it -> it.getFirst() == ActivityState.DESTROYED)
                .subscribe();

        //2. create views init
        createViews(activity);

        //3. load adUnits id
        syncAdUnitId();

        //4. attach to activity
        attachToParentView();

        //5. start banner switching
        resumeTimer();

        //6. start caching
        cacheOnUiThread();
    }

    @SuppressWarnings("ConstantConditions")
    private synchronized void attachToParentView() {
        AdLog.d(BANNER, "attach to parent view");

        if (mBannerSwitcher.getParent() == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, getBannerHeight(), mPosition.getPosition());
            mBannerSwitcher.setLayoutParams(layoutParams);
            mContainer.addView(mBannerSwitcher);
        }
    }

    /**
     * Autorefresh is off so that ads load only through loadOnUiThread; each view gets a callback
     * that carries its slot index, and a tablet gets the 90-high size rather than 50.
     */
    private synchronized void createViews(@NonNull Activity activity) {
        AdLog.v(BANNER, "MoPubViews createBuilder");

        // Init
        mBanners = new MoPubBanner[2];
        mBanners[0] = new MoPubBanner(activity);
        mBanners[1] = new MoPubBanner(activity);

        for (int i = 0; i < mBanners.length; i++) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            mBanners[i].setAutorefreshEnabled(false);
            mBanners[i].setBannerAdListener(new BannerCallback(i));
            mBanners[i].setAdSize(DeviceUtils.isTablet(activity) ? MoPubView.MoPubAdSize.HEIGHT_90 : MoPubView.MoPubAdSize.HEIGHT_50);

            mBannerSwitcher.addView(mBanners[i], params);
        }
    }

    /* *********************
     * Hide
     * *********************/

    @Override
    public void hideBanner() {
        if (ThreadUtils.isMainThread()) {
            hideOnUiThread();
        } else {
            hideOnAnyThread();
        }
    }

    private void hideOnAnyThread() {
        Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::hideOnUiThread) // call on ui thread
                .subscribe();
    }

    /**
     * A null mBanners means already hidden, so repeated hides do nothing. The pending load and the
     * timer are dropped before the views are destroyed.
     */
    private synchronized void hideOnUiThread() {
        AdLog.i(BANNER, "Hide");

        if (mBanners == null) return;

        cancelPendingLoad();

        stopTimer();

        detachFromParentView();

        destroyViews();
    }

    private synchronized void detachFromParentView() {
        AdLog.d(BANNER, "detach from parent view");
        Views.removeFromParent(mBannerSwitcher);
        // Cleared so that the next showBanner attaches to the container it is given.
        mContainer = null;
    }

    @SuppressWarnings("ConstantConditions")
    private synchronized void destroyViews() {
        AdLog.v(BANNER, "MoPubViews destroy");

        for (int i = 0; i < mBanners.length; i++) {
            mBanners[i].destroy();
            mBanners[i] = null;
        }

        mBanners = null;

        if (mBannerActivityDisposable != null) {
            mBannerActivityDisposable.dispose();
            mBannerActivityDisposable = null;
        }

        mBannerSwitcher.removeAllViews();

        mLoaded = new boolean[2];
        mLoading = new boolean[2];
    }

    /* *********************
     * Lifecycle
     * *********************/

    private void onActivityStart() {
        if (mAdUnitHolder.hasAdUnits() && mStoppedTime > 0 && (SystemClock.elapsedRealtime() - mStoppedTime) > mExpirationTime) {
            expire();
        }
        resumeTimer();
        cacheOnUiThread();
    }

    /**
     * The timer is paused but kept, so onActivityStart can resume it.
     */
    private void onActivityStop() {
        mStoppedTime = SystemClock.elapsedRealtime();
        cancelPendingLoad();
        suspendTimer();
    }

    private void onActivityDestroy() {
        hideBanner();
    }

    /* *********************
     * MoPub
     * *********************/

    @Override
    public void moveForeground() {
        mRetryOnFail = true;
        mAdLogger.logMissClickIfAble();
    }

    @Override
    public void sessionStateChanged(int state) {
        if (state == SessionState.STOPPED) {
            mRetryTimeout.reset();
        }
    }

    @Override
    public void connectionStateChanged(boolean connected) {
        if (connected) {
            mRetryTimeout.reset();
            cacheOnUiThread();
        }
    }

    @Override
    public void moveBackground() {
        mRetryOnFail = false;
    }

    @NonNull
    @Override
    public synchronized Optional<Event> getShowingCreativeInfo() {
        Event result = null;
        if (mBannerSwitcher.getParent() != null) {

            int showing = mBannerSwitcher.getVisibleChildIndex();
            if (showing >= 0
                    && mBanners != null) {
                if (mBanners[showing].getAdResponse() != null) {
                    result = mAdLogger.getCreativeInfo(mBanners[showing], showing);
                }
            }
        }
        return new Optional<>(result);
    }

    public Observable<Optional<Event>> asLoadObservable() {
        return mLoadedSubject;
    }

    @Override
    public Observable<ImpressionData> getRevenueObservable() {
        return mAdLogger.getRevenueObservable();
    }

    /**
     * In precache mode it loads only the slot that is the switcher's hidden child and not yet
     * loaded: with child 0 visible and mLoaded[1] false, it loads slot 1, and the visible slot is
     * never reloaded here. Standard mode always loads slot 0.
     */
    private synchronized void cacheOnUiThread() {
        if (mBanners == null) return;

        if (mPrecacheEnabled) {
            for (int i = 0; i < mBanners.length; i++) {
                if (!mLoaded[i] && mBannerSwitcher.getInvisibleChildIndex() == i) {
                    loadOnUiThread(i);
                    break;
                }
            }
        } else {
            loadOnUiThread(0);
        }
    }

    /**
     * Any earlier pending load is cancelled; after delay ms, loadOnUiThread(index) runs on the
     * main thread.
     */
    private void loadOnAnyThread(int index, long delay) {
        AdLog.v(BANNER, "Schedule cache in: " + delay);

        cancelPendingLoad();

        mLoadDisposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> loadOnUiThread(index)) // call on ui thread
                .subscribe();
    }

    private synchronized void loadOnUiThread(int index) {
        // In standard mode the slot-0 ad has already been shown, so its loaded flag is cleared to
        // allow the reload.
        if (!mPrecacheEnabled) {
            mLoaded[index] = false;
        }

        if (!MoPubManager.isSdkInitialized()) {
            AdLog.d(BANNER, "Cache attempt failed: MoPub not initialized yet");
            // Waits for SDK init, then runs cacheOnUiThread rather than reloading this index.
            mMoPubManager.getSdkInitCompletable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::cacheOnUiThread)
                    .subscribe();
            return;
        }

        if (mBanners == null) {
            AdLog.e(BANNER, "Cache attempt failed: no banner");
            return;
        }

        // Skipped while a request is in flight or an unshown ad is held. Otherwise a pending
        // delayed load is cancelled because a request goes out now, the bid is added to the
        // keywords and local extras, and loading is marked before loadAd so a repeat call is
        // refused.
        if (!mLoading[index] && !mLoaded[index]) {
            AdLog.i(SDK, "Banner cache attempt with MoPub.canCollectPers... = %s", MoPub.canCollectPersonalInformation());
            cancelPendingLoad();
            String bid = mBiddingManager.getBid(AdType.BANNER);
            String keywordsWithBid = mMoPubManager.newKeywordsBuilder()
                    .add(bid)
                    .build();
            mBanners[index].setKeywords(keywordsWithBid);
            mBanners[index].setLocalExtras(BidUtils.toLocalExtras(bid));
            mLoading[index] = true;
            mBanners[index].loadAd();
            mAdLogger.logRequest(index);
            AdLog.d(BANNER, "load # " + index);
        } else {
            AdLog.d(BANNER, "Cache attempt failed: already loading or loaded");
        }
    }

    private synchronized void cancelPendingLoad() {
        if (mLoadDisposable != null) {
            mLoadDisposable.dispose();
            mLoadDisposable = null;
        }
    }

    /**
     * Clears only the loaded flags; requests in flight keep running.
     */
    private void expire() {
        AdLog.d(BANNER, "expire");
        for (int i = 0; i < mLoaded.length; i++) {
            mLoaded[i] = false;
        }
    }

    /**
     * Marks the slot as consumed so that it gets reloaded, shows it without animation, counts
     * toward the switch barrier and logs the impression.
     */
    private synchronized void swapOnUiThread(int index) {
        AdLog.d(BANNER, "swap # " + index);
        mLoaded[index] = false;

        mBannerSwitcher.showOnly(index, false);

        incrementSwitchCounter();

        if (mBanners != null) {
            mAdLogger.logImpression(mBanners[index], index);
        }
    }

    private void stopTimer() {
        AdLog.d(BANNER, "stop swap timer");
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
    }

    /**
     * With no timer yet, clearing mCanStartTimer stops the timer created on the next load from
     * starting.
     */
    private void suspendTimer() {
        if (mTimer != null) {
            AdLog.d(BANNER, "suspend swap timer");
            mTimer.stop();
        } else {
            mCanStartTimer = false;
        }
    }

    private void resumeTimer() {
        if (mTimer != null) {
            AdLog.d(BANNER, "resume swap timer");
            mTimer.start();
        } else {
            mCanStartTimer = true;
        }
    }

    /* *********************
     * Getters
     * *********************/

    @Nullable
    BannerPosition getPosition() {
        return mPosition;
    }

    @NonNull
    String getPlacement() {
        return mPlacement;
    }

    @NonNull
    String getMode() {
        return mPrecacheEnabled ? "precache" : "standard";
    }

    boolean isOldUser() {
        return mIsOldUser;
    }

    /* *********************
     * Requests count
     * *********************/

    private void initSwitchCounter() {
        // Every session reaching STOPPED resets the swap count and the ad unit index, and pushes
        // the resulting id to the views.
        Lifecycle.asSessionObservable()
                .flatMap(Session::asObservable)
                .filter(it -> it == SessionState.STOPPED)
                .doOnNext(it -> {
                    mSwitchCounter = 0;
                    mAdUnitHolder.resetIndex();
                    syncAdUnitId();
                })
                .subscribe();
    }

    private void incrementSwitchCounter() {
        mSwitchCounter++;
        // Equality rather than >= makes the switch happen once when the barrier is reached.
        if (mSwitchBarrier == mSwitchCounter) {
            mAdUnitHolder.switchAdUnit();
            syncAdUnitId();
        }
    }

    /* *********************
     * Banner Swap
     * *********************/

    private final class SwapTimer extends Timer {

        private SwapTimer(long timeout) {
            super(timeout);
        }

        @Override
        public boolean step(int tickNumber, long tickCount) {
            // With both loaded, slot 0's flag is cleared instead of swapping, so the next tick
            // sees only slot 1 loaded.
            if (mLoaded[0] && mLoaded[1]) {
                mLoaded[0] = false; // mark old as invisible
            } else if (!mLoaded[0] && !mLoaded[1]) {
                AdLog.d(BANNER, "swap skipped");
            } else {
                // With exactly one slot loaded, it is swapped in and the other is scheduled to
                // load: for {false, true}, slot 0 gets loadOnAnyThread after mPrecacheTimeLoad and
                // slot 1 is shown.
                for (int i = 0; i < mLoaded.length; i++) {
                    if (mLoaded[i]) {
                        swapOnUiThread(i);
                    } else {
                        loadOnAnyThread(i, mPrecacheTimeLoad);
                    }
                }
            }
            return false;
        }
    }

    /* *********************
     * Listeners
     * *********************/

    private final class BannerCallback extends MoPubBannerListener {
        private final int mBannerIndex;

        private BannerCallback(int bannerIndex) {
            mBannerIndex = bannerIndex;
        }

        @Override
        public void onBannerLoaded(@NonNull MoPubView banner) {
            @Nullable String name = MoPubBannerTools.getNetworkName(banner);
            AdLog.d(BANNER, "onLoaded # " + mBannerIndex + " - " + name);

            //1. reset retry
            mRetryTimeout.reset();
            //2. Save a flag that # mBannerIndex was loaded
            mLoading[mBannerIndex] = false;
            mLoaded[mBannerIndex] = true;
            //3. Log loaded
            mAdLogger.logLoaded(banner, mBannerIndex);
            //4. emit creative info
            mLoadedSubject.onNext(new Optional<>(mAdLogger.getCreativeInfo(banner, mBannerIndex)));
            //5. Handle caching and switching
            if (!mPrecacheEnabled) {
                if (mTimer != null) {
                    mTimer.stop();
                    mTimer = null;
                }
                loadOnAnyThread(0, mPrecacheTimeShow);
                incrementSwitchCounter();
                mAdLogger.logImpression(banner, mBannerIndex);
            } else if (mTimer == null) {
                mTimer = new SwapTimer(mPrecacheTimeShow);
                if (mCanStartTimer) mTimer.start();
            }
        }

        @Override
        public void onBannerFailed(@NonNull MoPubView banner, MoPubErrorCode error) {
            AdLog.d(BANNER, "onFailed # " + mBannerIndex + " " + error.name());

            // Freeing the slot lets the next cache attempt retry it. In the background no retry is
            // scheduled, so the slot waits for an activity start, a reconnect or a timer tick.
            mLoading[mBannerIndex] = false;//mark as free
            mLoaded[mBannerIndex] = false;
            if (mRetryOnFail) {
                loadOnAnyThread(mBannerIndex, mRetryTimeout.getNextTimeout());
            }
            mAdLogger.logFailed(error.name());
        }

        @Override
        public void onBannerClicked(@NonNull MoPubView banner) {
            AdLog.d(BANNER, "onClicked # " + mBannerIndex);
            mAdLogger.logClicked(banner, mBannerIndex);
        }
    }
}
