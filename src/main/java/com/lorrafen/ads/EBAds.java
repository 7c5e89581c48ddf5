package com.lorrafen.ads;

import android.app.Application;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.analytics.ScreenShotManager;
import com.lorrafen.ads.analytics.SdkLogger;
import com.lorrafen.ads.analytics.SessionEventManager;
import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.ads.mopub.MoPubManager;
import com.lorrafen.ads.purchase.ConfigManager;
import com.lorrafen.ads.purchase.PurchaseListener;
import com.lorrafen.ads.settings.Settings;
import com.lorrafen.config.Config;
import com.lorrafen.consent.Consent;
import com.llew.huawei.verifier.LoadedApkHuaWei;
import com.yandex.metrica.YandexMetrica;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.CompletableSubject;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static entry point. Ad calls delegate to AdsManager.instance(), which is assigned only after
 * consent is granted, so make them after getInitCompletable() completes.
 */
public final class EBAds {

    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);
    private static final CompletableSubject sInitSubject = CompletableSubject.create();

    private EBAds() {
    }

    @NonNull
    public static Completable getInitCompletable() {
        return sInitSubject;
    }

    @NonNull
    public static Completable init(@NonNull Application application, @NonNull String mopubId) {
        Objects.requireNonNull(application);
        Objects.requireNonNull(mopubId);
        // getAndSet lets the body run only once. Later calls get the same subject, and their
        // arguments are ignored.
        if (sInitialized.getAndSet(true)) {
            //Duplicate call.
            return sInitSubject;
        }

        applyHuaweiFix(application);

        YandexMetrica.setLocationTracking(application, false);
        YandexMetrica.setStatisticsSending(application, false);
        // Settings is initialized before consent, unlike the managers below that wait for it.
        Settings.init(application);

        // Waits for the first granted consent. take(1) makes setup run only once, even if consent
        // changes later. Until consent is granted, the returned completable stays pending.
        Consent.asConsentObservable()
                .filter(hasConsent -> hasConsent)
                .take(1)
                .ignoreElements()
                .doOnComplete(() -> {
                    // AdsManager is built last and needs the MoPubManager created here.
                    MoPubManager moPubManager = new MoPubManager(application, mopubId);
                    SessionEventManager.init(application);
                    ScreenShotManager.init(application);
                    ConfigManager.init(application);
                    AdsManager.init(application, moPubManager);
                    initAppLovinIfExists();
                })
                .doOnComplete(sInitSubject::onComplete)
                .doOnError(error -> {
                    // An exception thrown by the setup block above arrives here instead of the
                    // completing step, so the subject fails rather than completes.
                    AdLog.e(LogTag.SDK, error.getMessage(), error);
                    sInitSubject.onError(error);
                })
                .subscribe();
        return sInitSubject;
    }

    /**
     * Sets user's "old user" status and his partner info.
     *
     * @param partnerInfo    partner info
     * @param isPartnerOldUser old user status from partner sdk
     */
    public static void setPartnerData(@Nullable String partnerInfo,
                                      boolean isPartnerOldUser) {
        // Requires init() to have been called first. Otherwise only an error is logged and nothing
        // is set.
        if (sInitialized.get()) {
            ConfigManager.instance().setPartnerData(partnerInfo, isPartnerOldUser);
            Config.getInstance().setOldUser(isPartnerOldUser);
        } else {
            AdLog.e(LogTag.SDK, "Please call EBAds.init() first.");
        }
    }

    /**
     * Track purchase.
     *
     * @param purchaseId  purchase id
     * @param purchaseUrl purchase url
     */
    public static void sendPurchase(@NonNull String purchaseId,
                                    @Nullable String purchaseUrl) {
        ConfigManager.instance().sentPurchase(purchaseId, purchaseUrl);
    }

    /**
     * Verify purchase token.
     *
     * @param token       purchase token
     * @param signature   purchase signature
     * @param listener PurchaseListener
     */
    public static void verifyPurchase(@NonNull String token,
                                      @Nullable String signature,
                                      @NonNull PurchaseListener listener) {
        ConfigManager.instance().verifyPurchase(token, signature, listener);
    }

    /**
     * Manually set app current screen
     *
     * @param screenName app current screen
     */
    public static void setAppScreen(@Nullable String screenName) {
        SdkLogger.handleAppScreenTime(screenName);
    }

    /**
     * Enable banner.
     */
    public static void enableBanner() {
        AdsManager.instance().enableBanner();
    }

    /**
     * Disable banner.
     */
    public static void disableBanner() {
        AdsManager.instance().disableBanner();
    }

    public static Observable<Boolean> isBannerEnabled() {
        return AdsManager.instance().isBannerEnabled();
    }

    /**
     * Show banner.
     *
     * @param position BANNER position
     */
    public static void showBanner(@NonNull BannerPosition position) {
        AdsManager.instance().showBanner(position, null);
    }

    /**
     * Show banner and set content to permanent layout.
     *
     * @param position BANNER position
     * @param parent   permanent layout
     */
    public static void showBanner(@NonNull BannerPosition position, @Nullable FrameLayout parent) {
        AdsManager.instance().showBanner(position, parent);
    }

    /**
     * Hide banner.
     */
    public static void hideBanner() {
        AdsManager.instance().hideBanner();
    }

    /**
     * Get banner height.
     *
     * @return BANNER height
     */
    public static int getBannerHeight() {
        return AdsManager.instance().getBannerHeight();
    }


    /**
     * Enable interstitial.
     */
    public static void enableInterstitial() {
        AdsManager.instance().enableInterstitial();
    }

    /**
     * Disable interstitial.
     */
    public static void disableInterstitial() {
        AdsManager.instance().disableInterstitial();
    }

    public static Observable<Boolean> isInterstitialEnabled() {
        return AdsManager.instance().isInterstitialEnabled();
    }

    public static Observable<Integer> asInterstitialObservable() {
        return AdsManager.instance().asInterstitialObservable();
    }

    /**
     * Show interstitial.
     *
     * @param placement Interstitial placement
     */
    public static boolean showInterstitial(@NonNull String placement) {
        return AdsManager.instance().showInterstitial(placement);
    }

    /**
     * Check interstitial availability.
     *
     * @return true - interstitial available.
     */
    public static boolean isInterstitialCached() {
        return AdsManager.instance().isInterstitialCached();
    }

    /**
     * Check interstitial availability for placement.
     *
     * @param placement Interstitial placement
     * @return true - interstitial available for placement.
     */
    public static boolean isInterstitialCached(String placement) {
        return AdsManager.instance().isInterstitialCached(placement);
    }

    /**
     * Enable rewarded.
     */
    public static void enableRewardedVideo() {
        AdsManager.instance().enableRewardedVideo();
    }

    /**
     * Disable rewarded.
     */
    public static void disableRewardedVideo() {
        AdsManager.instance().disableRewardedVideo();
    }

    public static Observable<Boolean> isRewardedEnabled() {
        return AdsManager.instance().isRewardedEnabled();
    }

    public static Observable<Integer> asRewardedObservable() {
        return AdsManager.instance().asRewardedObservable();
    }

    /**
     * Check rewarded availability for placement.
     *
     * @param placement Rewarded placement
     * @return true - rewarded available for placement.
     */
    public static boolean isRewardedVideoCached(@NonNull String placement) {
        return AdsManager.instance().isRewardedVideoCached(placement);
    }

    /**
     * Check rewarded availability.
     *
     * @return true - rewarded available.
     */
    public static boolean isRewardedVideoCached() {
        return AdsManager.instance().isRewardedVideoCached();
    }

    //Checks the ad rewarded only, without cross-promo
    public static boolean isAdRewardedVideoCached() {
        return AdsManager.instance().isAdRewardedVideoCached();
    }

    /**
     * Show rewarded.
     *
     * @param placement Rewarded placement
     */
    public static boolean showRewardedVideo(@NonNull String placement) {
        return AdsManager.instance().showRewardedVideo(placement);
    }

    /**
     * Apply workaround to HuaWei devices.
     *
     * @param application application
     */
    private static void applyHuaweiFix(@NonNull Application application) {
        LoadedApkHuaWei.hookHuaWeiVerifier(application);
    }

    private static void initAppLovinIfExists() {
        // Looked up by reflection so the router class need not be on the classpath. Any failure,
        // including a missing class or method, is ignored.
        final String AL_ROUTER = "com.mopub.mobileads.AppLovinRouter";
        final String AL_INIT = "init";
        try {
            Class<?> routerClass = Class.forName(AL_ROUTER);
            Method method = routerClass.getMethod(AL_INIT);
            // A null receiver means init is invoked as a static method.
            method.invoke(null);
        } catch (Exception e) {
            /*ignore*/
        }
    }
}
