/*
 * Central coordinator that owns the banner, interstitial and rewarded controllers and keeps them
 * fed with config, session, application, activity and connectivity events. init builds a single
 * instance. The constructor creates the bidding provider and the three controllers, merges their
 * revenue streams into one logger, then wires crash, config, lifecycle, connectivity and
 * interstitial-limit subscriptions, blocking up to a second for the first config. Each config
 * update replaces mConfig and pushes its sections to the matching controllers. The public ad
 * methods delegate to the controllers, and rewarded availability also counts a ready cross-promo
 * ad.
 */
package com.lorrafen.ads;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.analytics.SdkEvent;
import com.lorrafen.ads.analytics.SdkLogger;
import com.lorrafen.ads.analytics.SpentTimeTracker;
import com.lorrafen.ads.analytics.abtest.AbTestWaterfallController;
import com.lorrafen.ads.analytics.abtest.AbTestWaterfallLoggerImpl;
import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.revenue.AdRevenueLogger;
import com.lorrafen.ads.analytics.settings.AnalyticsSettings;
import com.lorrafen.ads.banner.BannerController;
import com.lorrafen.ads.banner.BannerControllerExt;
import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.ads.banner.MoPubBannerController;
import com.lorrafen.ads.config.AdsConfig;
import com.lorrafen.ads.config.AdsConfigDeserializerV1;
import com.lorrafen.ads.fullscreen.FullscreenAdController;
import com.lorrafen.ads.fullscreen.FullscreenAdControllerImpl;
import com.lorrafen.ads.hb.BidProvider;
import com.lorrafen.ads.interstitial.InterstitialCallback;
import com.lorrafen.ads.interstitial.InterstitialController;
import com.lorrafen.ads.interstitial.InterstitialControllerExt;
import com.lorrafen.ads.interstitial.mopub.MoPubInterstitialController;
import com.lorrafen.ads.mopub.MoPubManager;
import com.lorrafen.ads.rewarded.RewardedCallback;
import com.lorrafen.ads.rewarded.RewardedController;
import com.lorrafen.ads.rewarded.RewardedControllerExt;
import com.lorrafen.ads.rewarded.mopub.MoPubRewardedController;
import com.lorrafen.ads.settings.Settings;
import com.lorrafen.ads.utils.AnrDetector;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.config.Config;
import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;
import com.lorrafen.lifecycle.app.ApplicationState;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionState;
import com.lorrafen.rate.RateManager;
import com.lorrafen.web.ConnectionManager;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public final class AdsManager implements BannerController, InterstitialController, RewardedController {

    @Nullable
    private static volatile AdsManager sInstance;

    @NonNull
    private MoPubManager mMoPubManager;
    @NonNull
    private ConnectionManager mConnectionManager;
    @NonNull
    private Settings mSettings;
    @NonNull
    private BidProvider mBiddingManager;
    @NonNull
    private BannerControllerExt mBannerController;
    @NonNull
    private InterstitialControllerExt mInterstitialController;
    @NonNull
    private RewardedControllerExt mRewardedController;
    @NonNull
    private FullscreenAdController mFullscreenAdController;
    @NonNull
    private final CrossPromo mCrossPromo;
    @NonNull
    private AdsConfig mConfig;
    @NonNull
    private AdRevenueLogger mAdRevenueLogger;
    @NonNull
    private SpentTimeTracker mSpentTimeTracker;
    @NonNull
    private AbTestWaterfallController mAbTestWaterfallController;

    /**
     * Current connectivity subscription: replaced on every foreground and disposed on every
     * application event.
     */
    @Nullable
    private Disposable mConnectionDisposable;
    /**
     * Holds the ANR detector subscription while a session is active; it is cleared rather than
     * disposed, so the same container can take the detector of the next session.
     */
    @NonNull
    private CompositeDisposable mSessionDisposable = new CompositeDisposable();

    /**
     * Returns the object built by init; init must have run first, otherwise this yields null.
     */
    @NonNull
    public static AdsManager instance() {
        return sInstance;
    }

    /**
     * Double-checked locking: only the first call builds the manager, and later calls, even with
     * another MoPubManager, keep that first instance.
     */
    public static void init(@NonNull Context context, @NonNull MoPubManager moPubManager) {
        if (sInstance == null) {
            synchronized (AdsManager.class) {
                if (sInstance == null) {
                    sInstance = new AdsManager(context, moPubManager);
                }
            }
        }
    }

    /**
     * Called once from init; every controller is built before any subscription that calls into it.
     */
    private AdsManager(@NonNull Context context, @NonNull MoPubManager moPubManager) {
        mMoPubManager = moPubManager;
        mConnectionManager = ConnectionManager.getInstance(context);
        mCrossPromo = CrossPromo.getInstance();
        mSettings = Settings.getInstance();
        // The install time is saved only when settings report a first launch.
        if (mSettings.isFirstLaunch()) {
            mSettings.saveNewInstallTime(System.currentTimeMillis());
        }
        mBiddingManager = new BidProvider(context);
        mBannerController = new MoPubBannerController(context, mBiddingManager, mMoPubManager);
        mInterstitialController = new MoPubInterstitialController(context, mMoPubManager, Lifecycle.getInstance(), mBiddingManager);
        mRewardedController = new MoPubRewardedController(context, mMoPubManager, Lifecycle.getInstance());
        mFullscreenAdController = new FullscreenAdControllerImpl(this, mCrossPromo, RateManager.getInstance());
        mAdRevenueLogger = new AdRevenueLogger(context, mSettings.getRx());
        // Revenue from all three controllers goes into one logger; the subscription is not stored,
        // so it lasts as long as the manager.
        Observable.merge(mBannerController.getRevenueObservable(),
                mInterstitialController.getRevenueObservable(),
                mRewardedController.getRevenueObservable())
                .doOnNext(adRevenueData -> mAdRevenueLogger.addRevenue(adRevenueData))
                .subscribe();

        AnalyticsSettings analyticsSettings = new AnalyticsSettings(context);
        mSpentTimeTracker = new SpentTimeTracker(Lifecycle.asSessionTracker(), analyticsSettings, Analytics.getInstance());

        // registerConfig returns only after mConfig is set, so the controllers have a config
        // before the lifecycle, connectivity and limitation subscriptions are made.
        startCrashTracking();
        registerConfig();
        registerLifecycle();
        startConnectionTracking();
        startInterstitialLimitation();

        // Shares analyticsSettings with the spent-time tracker and is created after all other
        // wiring.
        mAbTestWaterfallController = new AbTestWaterfallController(AbTestManager.getInstance(),
                Lifecycle.asSessionTracker(),
                new AbTestWaterfallLoggerImpl(Analytics.getInstance()),
                analyticsSettings);
    }

    private void registerConfig() {
        // The error fallback is chosen once, when this chain is built; during construction mConfig
        // is still null, so a failing source emits AdsConfig.empty() and then completes.
        // refCount(2) holds off the upstream connection until both subscriptions below exist, so
        // neither misses the first item.
        final Observable<AdsConfig> source = Config.getInstance()
                .asConfigObservable(AdsConfig.class, new AdsConfigDeserializerV1())
                .subscribeOn(Schedulers.computation())
                .onErrorReturnItem(mConfig == null ? AdsConfig.empty() : mConfig)
                .publish()
                .refCount(2);

        // The first item is consumed synchronously below, so this path applies, on the main thread,
        // only the items that are not already the current config: later updates, and a first item
        // that arrives after the one-second fallback. It must subscribe first, because the second
        // subscription is what triggers the connection.
        source.observeOn(AndroidSchedulers.mainThread())
                .filter(config -> config != mConfig)
                .doOnNext(this::updateConfig)
                .subscribe();

        // Blocks the constructing thread for at most one second; if no config arrives in time, or
        // the source fails, AdsConfig.empty() is applied here and a later real config reaches
        // mConfig through the main-thread path above.
        final AdsConfig config = source.timeout(1, TimeUnit.SECONDS)
                .onErrorReturnItem(AdsConfig.empty())
                .blockingFirst();
        updateConfig(config);
    }

    /**
     * Runs on the constructing thread for the first item and on the main thread afterwards; the
     * three ad controllers each also get the old-user flag from the same config.
     */
    private void updateConfig(@NonNull AdsConfig config) {
        mConfig = config;
        mBiddingManager.setConfig(config.getHeaderBiddingConfig());
        mBannerController.setConfig(config.getBannerConfig(), config.isOldUser());
        mInterstitialController.setConfig(config.getInterstitialConfig(), config.isOldUser());
        mRewardedController.setConfig(config.getRewardedConfig(), config.isOldUser());
    }

    @NonNull
    public AnalyticsConfig getAnalyticsConfig() {
        // Reads the current config, which is the empty fallback until a real config has arrived.
        return mConfig.getAnalyticsConfig();
    }

    @NonNull
    private Disposable startAnrTracking() {
        return AnrDetector.create()
                .subscribeOn(Schedulers.computation())
                .doOnNext(isNotResponding -> {
                    // Controllers are checked in the order banner, interstitial, rewarded, and the
                    // data of the first one with a showing creative is copied; if none is showing,
                    // firstOrError fails and the event is typed NO_AD. blockingGet does not wait,
                    // because every step here is synchronous.
                    Event event = Observable.just(mBannerController, mInterstitialController, mRewardedController)
                            .map(AdController::getShowingCreativeInfo)
                            .filter(optionalEvent -> !optionalEvent.isEmpty())
                            .map(optionalEvent -> new Event.Builder(SdkEvent.ad_anr.name(), optionalEvent.get().getData()))
                            .firstOrError()
                            .onErrorReturnItem(new Event.Builder(SdkEvent.ad_anr.name()).set(EventParam.type, AdType.NO_AD))
                            .map(builder -> builder.set(EventParam.device, Build.DEVICE))
                            .map(builder -> builder.set(EventParam.screen, SdkLogger.getAppScreen()))
                            .map(builder -> builder.build())
                            .blockingGet();
                    event.send(Analytics.getInstance());
                })
                .subscribe();
    }

    private void startCrashTracking() {
        // Reads the crash event saved by the previous run. The filter drops everything when the
        // stored background flag is set, so a report goes out only when the last recorded session
        // state was active or none was recorded. With no saved event it still reports ad_crash
        // typed NO_AD. onErrorComplete swallows read failures, and doFinally starts background
        // tracking only after this read, so the flag is read before it is rewritten.
        Single.fromCallable(() -> mSettings.extractEvent(SdkEvent.ad_crash.name()))
                .subscribeOn(Schedulers.computation())
                .filter(event -> !mSettings.extractHasBackgroundEvent())
                .map(optionalEvent -> {
                    if (optionalEvent.isEmpty()) {
                        return new Event.Builder(SdkEvent.ad_crash.name())
                                .set(EventParam.type, AdType.NO_AD);
                    }
                    return new Event.Builder(SdkEvent.ad_crash.name(), optionalEvent.get().getData());
                })
                .map(builder -> builder.set(EventParam.device, Build.DEVICE))
                .map(builder -> builder.build())
                .doOnSuccess(event -> Analytics.getInstance().onEvent(event))
                .onErrorComplete()
                .doFinally(this::startBackgroundEventTracking)
                .subscribe();

        ((MoPubBannerController) mBannerController).asLoadObservable()
                .observeOn(Schedulers.io())
                .doOnNext(optionalEvent -> {
                    // While a banner loads, its event is saved as ad_crash on the io scheduler and
                    // removed when the load stream emits empty. A process that ends mid-load
                    // therefore leaves the event behind for the next startCrashTracking to report.
                    if (optionalEvent.isEmpty()) {
                        mSettings.removeEvent(SdkEvent.ad_crash.name());
                    } else {
                        mSettings.saveEvent(SdkEvent.ad_crash.name(), optionalEvent.get());
                    }
                })
                .subscribe();
    }

    private void startBackgroundEventTracking() {
        // Persists whether the session is inactive, once per change. The skip count is fixed at
        // subscription: if no session is active then, the first state is dropped. Example: STARTED
        // writes false, a following MERGED is dropped by distinctUntilChanged, and STOPPED writes
        // true.
        Lifecycle.asSessionObservable()
                .flatMap(Session::asObservable)
                .observeOn(Schedulers.computation())
                .skip(Lifecycle.asSessionTracker().isSessionActive() ? 0 : 1)
                .map(sessionEvent -> {
                    // session states 101 and 103 count as active
                    switch (sessionEvent) {
                        case SessionState.STARTED:
                        case SessionState.MERGED:
                            return true;
                    }
                    return false;
                })
                .distinctUntilChanged()
                .doOnNext(isActive -> mSettings.setHasBackgroundEvent(!isActive))
                .subscribe();
    }

    private void registerLifecycle() {
        // Every session event reaches all three controllers first; STARTED then flushes the
        // revenue log and STOPPED closes the ad screen.
        Lifecycle.asSessionObservable()
                .flatMap(Session::asObservable)
                .doOnNext(sessionEvent -> {
                    mBannerController.sessionStateChanged(sessionEvent);
                    mInterstitialController.sessionStateChanged(sessionEvent);
                    mRewardedController.sessionStateChanged(sessionEvent);
                    switch (sessionEvent) {
                        case SessionState.STARTED:
                            mAdRevenueLogger.logRevenue();
                            break;
                        case SessionState.STOPPED:
                            AdNetwork.closeAdScreen();
                            break;
                        default:
                    }
                })
                .map(sessionEvent -> {
                    // STARTED and MERGED both map to active; every other state maps to inactive.
                    switch (sessionEvent) {
                        case SessionState.STARTED:
                        case SessionState.MERGED:
                            return true;
                    }
                    return false;
                })
                .distinctUntilChanged()
                .doOnNext(isActive -> {
                    // track ANRs only while the session is active
                    if (isActive) {
                        // Because of distinctUntilChanged, a MERGED that follows STARTED does not
                        // start a second detector.
                        mSessionDisposable.add(startAnrTracking());
                    } else {
                        // Disposes every ANR subscription added so far but keeps the container
                        // usable.
                        mSessionDisposable.clear();
                    }
                })
                .subscribe();

        // Background and foreground transitions go to all three controllers in the same order;
        // other application states are ignored.
        Lifecycle.asApplicationTracker()
                .asObservable(true)
                .doOnNext(appEvent -> {
                    switch (appEvent) {
                        case ApplicationState.BACKGROUND:
                            mBannerController.moveBackground();
                            mInterstitialController.moveBackground();
                            mRewardedController.moveBackground();
                            break;
                        case ApplicationState.FOREGROUND:
                            mBannerController.moveForeground();
                            mInterstitialController.moveForeground();
                            mRewardedController.moveForeground();
                            break;
                    }
                })
                .subscribe();

        // Only activities accepted by AdNetwork.isClientActivity pass, and only the rewarded
        // controller receives their lifecycle callbacks; getFirst is the state and getSecond the
        // activity.
        Lifecycle.asActivityObservable()
                .filter(lifecycleEvent -> AdNetwork.isClientActivity(lifecycleEvent.getSecond()))
                .doOnNext(lifecycleEvent -> {
                    switch (lifecycleEvent.getFirst()) {
                        case ActivityState.CREATED:
                            mRewardedController.onCreate(lifecycleEvent.getSecond());
                            break;
                        case ActivityState.STARTED:
                            mRewardedController.onStart(lifecycleEvent.getSecond());
                            break;
                        case ActivityState.RESUMED:
                            mRewardedController.onResume(lifecycleEvent.getSecond());
                            break;
                        case ActivityState.PAUSED:
                            mRewardedController.onPause(lifecycleEvent.getSecond());
                            break;
                        case ActivityState.STOPPED:
                            mRewardedController.onStop(lifecycleEvent.getSecond());
                            break;
                        case ActivityState.DESTROYED:
                            mRewardedController.onDestroy(lifecycleEvent.getSecond());
                            break;
                    }
                })
                .subscribe();
    }

    private void startConnectionTracking() {
        // Every application event first disposes the previous connectivity subscription, so at
        // most one is live and none runs after leaving foreground; each foreground then opens a
        // new one.
        Lifecycle.asApplicationTracker()
                .asObservable(true)
                .doOnNext(applicationEvent -> {
                    if (mConnectionDisposable != null) {
                        mConnectionDisposable.dispose();
                        mConnectionDisposable = null;
                    }
                })
                .filter(appEvent -> appEvent == ApplicationState.FOREGROUND)
                .doOnNext(appEvent -> {
                    // The skip count is fixed at foreground: with the network already available
                    // the first connectivity value is dropped, otherwise it is delivered.
                    // Controllers are notified on the main thread.
                    mConnectionDisposable = mConnectionManager.asConnectivityObservable()
                            .skip(mConnectionManager.isNetworkAvailable() ? 1 : 0)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(isConnected -> {
                                AdLog.i(LogTag.SDK, "Connection state changed: " + (isConnected ? "Connected" : "Disconnected"));
                                mBannerController.connectionStateChanged(isConnected);
                                mInterstitialController.connectionStateChanged(isConnected);
                                mRewardedController.connectionStateChanged(isConnected);
                            })
                            .subscribe();
                })
                .subscribe();
    }

    @NonNull
    public FullscreenAdController getFullscreenAdController() {
        return mFullscreenAdController;
    }

    private void startInterstitialLimitation() {
        // When an interstitial closes, the uptime at that moment goes to setShown;
        // SystemClock.uptimeMillis does not advance during deep sleep.
        mInterstitialController.asInterstitialObservable()
                .filter(state -> state == InterstitialCallback.STATE_CLOSED)
                .map(state -> SystemClock.uptimeMillis())
                .doOnNext(mInterstitialController::setShown)
                .subscribe();
        // Rewarded closes are reported to the interstitial controller, through setRewardedShown,
        // not to the rewarded controller.
        mRewardedController.asRewardedObservable()
                .filter(state -> state == RewardedCallback.STATE_CLOSED)
                .map(state -> SystemClock.uptimeMillis())
                .doOnNext(mInterstitialController::setRewardedShown)
                .subscribe();
    }

    @Override
    public void enableBanner() {
        mBannerController.enableBanner();
    }

    @Override
    public void disableBanner() {
        mBannerController.disableBanner();
    }

    @NonNull
    @Override
    public Observable<Boolean> isBannerEnabled() {
        return mBannerController.isBannerEnabled();
    }

    @Override
    public void showBanner(@NonNull BannerPosition position, @Nullable FrameLayout parent) {
        mBannerController.showBanner(position, parent);
    }

    @Override
    public void hideBanner() {
        mBannerController.hideBanner();
    }

    @Override
    public int getBannerHeight() {
        return mBannerController.getBannerHeight();
    }

    @Override
    public void enableInterstitial() {
        mInterstitialController.enableInterstitial();
    }

    @Override
    public void disableInterstitial() {
        mInterstitialController.disableInterstitial();
    }

    @NonNull
    @Override
    public Observable<Boolean> isInterstitialEnabled() {
        return mInterstitialController.isInterstitialEnabled();
    }

    @NonNull
    @Override
    public Observable<Integer> asInterstitialObservable() {
        return mInterstitialController.asInterstitialObservable();
    }

    @Override
    public boolean isInterstitialCached() {
        return mInterstitialController.isInterstitialCached();
    }

    @Override
    public boolean isInterstitialCached(String placement) {
        return mInterstitialController.isInterstitialCached(placement);
    }

    @Override
    public boolean showInterstitial(@Nullable String placement) {
        return mInterstitialController.showInterstitial(placement);
    }

    @Override
    public void enableRewardedVideo() {
        mRewardedController.enableRewardedVideo();
    }

    @Override
    public void disableRewardedVideo() {
        mRewardedController.disableRewardedVideo();
    }

    @NonNull
    @Override
    public Observable<Boolean> isRewardedEnabled() {
        return mRewardedController.isRewardedEnabled();
    }

    @NonNull
    @Override
    public Observable<Integer> asRewardedObservable() {
        return mRewardedController.asRewardedObservable();
    }

    @Override
    public boolean isRewardedVideoCached(@Nullable String placement) {
        // True when either the ad network or cross-promo has a rewarded ad ready; a ready
        // cross-promo ad alone is enough.
        return mRewardedController.isRewardedVideoCached(placement)
                || mCrossPromo.isRewardedReadyToShow();
    }

    @Override
    public boolean isRewardedVideoCached() {
        return mRewardedController.isRewardedVideoCached()
                || mCrossPromo.isRewardedReadyToShow();
    }

    //Checks the ad rewarded only, without cross-promo
    public boolean isAdRewardedVideoCached() {
        return mRewardedController.isRewardedVideoCached();
    }

    @Override
    public boolean showRewardedVideo(@Nullable String placement) {
        // Shows through the rewarded controller alone.
        return mRewardedController.showRewardedVideo(placement);
    }
}
