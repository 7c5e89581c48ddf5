/*
 * Static entry points called from Unity, which forward ad commands to EBAds and report ad states
 * back as Unity messages. Requests arrive as JSON strings parsed by UnityParams, and replies go to
 * the Unity object named in UNITY_OBJECT. Interstitial and rewarded state changes come from EBAds
 * observables; each Enable call subscribes to one under its lock and the matching Disable disposes
 * it, so at most one subscription per ad type is live. The rewarded cached and show calls bypass
 * EBAds and send state strings straight to a fixed "ProjectContext" object.
 */
package com.lorrafen.ads.unity;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.ads.interstitial.InterstitialCallback;
import com.lorrafen.ads.rewarded.RewardedCallback;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;
import com.kuaiyouxi.gamepad.sdk.shell.assist.SDKAssist;
import com.mopub.common.logging.MoPubLog;
import com.unity3d.player.UnityPlayer;

import io.reactivex.disposables.Disposable;

public class AdsPlugin {

    /**
     * Not final: AdsInit may replace it, and callbacks read it at send time, so a later change
     * also redirects messages from existing subscriptions.
     */
    private static String UNITY_OBJECT = "UnityAdsPlugin";

    private static final Object mInterstitialLock = new Object();
    private static Disposable mInterstitialCallbackDisposable;

    private static final Object mRewardedLock = new Object();
    private static Disposable mRewardedCallbackDisposable;

    /**
     * @param initParams - parameters in JSON format
     */
    public static void AdsInit(String initParams) {
        UnityParams params = UnityParams.parse(initParams, "couldn't parse init params");
        // Without the key the default object name stays.
        if (params.has(Constants.UNITY_OBJECT)) {
            UNITY_OBJECT = params.getString(Constants.UNITY_OBJECT);
        }
        // Only the key's presence is checked, so any value enables debug logging.
        if (params.has(Constants.LOGS)) {
            MoPubLog.setLogLevel(MoPubLog.LogLevel.DEBUG);
        }

        // Unity gets EASdkInitialized only after EBAds finishes initializing; the subscription is
        // never disposed.
        EBAds.getInitCompletable()
                .doOnComplete(() -> new UnityMessage(Constants.EASdkInitialized).send(UNITY_OBJECT))
                .subscribe();
    }

    public static void EnableBanner() {
        EBAds.enableBanner();
    }

    public static void DisableBanner() {
        EBAds.disableBanner();
    }

    public static void ShowBanner(String params) {
        // The "position" string from the JSON params is mapped by BannerPosition.fromString.
        EBAds.showBanner(BannerPosition.fromString(UnityParams.parse(params, "couldn't parse ShowBanner params").getString(Constants.POSITION)));
    }

    public static void HideBanner() {
        EBAds.hideBanner();
    }

    public static int GetBannerHeight() {
        return EBAds.getBannerHeight();
    }

    public static void EnableInterstitial() {
        synchronized (mInterstitialLock) {
            EBAds.enableInterstitial();
            // The null check under the lock keeps repeated Enable calls from stacking
            // subscriptions, which would send every state message more than once.
            if (mInterstitialCallbackDisposable == null) {
                setInterstitialCallback();
            }
        }
    }

    public static void DisableInterstitial() {
        synchronized (mInterstitialLock) {
            EBAds.disableInterstitial();
            if (mInterstitialCallbackDisposable != null) {
                mInterstitialCallbackDisposable.dispose();
                // Cleared so the next EnableInterstitial subscribes again.
                mInterstitialCallbackDisposable = null;
            }
        }
    }

    public static boolean IsInterstitialCached() {
        return EBAds.isInterstitialCached();
    }

    public static boolean ShowInterstitial(String params) {
        return EBAds.showInterstitial(UnityParams.parse(params, "couldn't parse ShowInterstitial params").getString(Constants.PLACEMENT));
    }

    private static void setInterstitialCallback() {
        mInterstitialCallbackDisposable = EBAds.asInterstitialObservable()
                .map(state -> {
                    UnityMessage message = new UnityMessage(Constants.EAInterstitialStateChanged);
                    // A state not listed here yields a message with no state field, which is still
                    // sent.
                    switch (state) {
                        case InterstitialCallback.STATE_CACHED:
                            message.put(Constants.STATE, Constants.CACHED);
                            break;
                        case InterstitialCallback.STATE_SHOWN:
                            message.put(Constants.STATE, Constants.SHOWN);
                            break;
                        case InterstitialCallback.STATE_CLICKED:
                            message.put(Constants.STATE, Constants.CLICKED);
                            break;
                        case InterstitialCallback.STATE_CLOSED:
                            message.put(Constants.STATE, Constants.CLOSED);
                            break;
                    }
                    return message;
                })
                .doOnNext(message -> message.send(UNITY_OBJECT))
                .subscribe();
    }

    public static void EnableRewarded() {
        synchronized (mRewardedLock) {
            EBAds.enableRewardedVideo();
            if (mRewardedCallbackDisposable == null) {
                setRewardedCallback();
            }
        }
    }

    public static void DisableRewarded() {
        synchronized (mRewardedLock) {
            EBAds.disableRewardedVideo();
            if (mRewardedCallbackDisposable != null) {
                mRewardedCallbackDisposable.dispose();
                mRewardedCallbackDisposable = null;
            }
        }
    }

    // Always reports a cached rewarded ad to the Unity side.
    public static boolean IsRewardedCached(String params) {
        // Ignores params and the configured UNITY_OBJECT; the JSON is built by string
        // concatenation.
        UnityPlayer.UnitySendMessage("ProjectContext", Constants.EARewardedStateChanged, "{\"state\":\"" + Constants.CACHED + "\"}");
        return true;
    }

    // Shows the video and immediately reports it as shown, completed and closed.
    public static boolean ShowRewarded(String params) {
        // All three state messages are sent right after showVideoAd returns, without waiting for
        // any callback from it.
        SDKAssist.showVideoAd();
        UnityPlayer.UnitySendMessage("ProjectContext", Constants.EARewardedStateChanged, "{\"state\":\"" + Constants.SHOWN + "\"}");
        UnityPlayer.UnitySendMessage("ProjectContext", Constants.EARewardedStateChanged, "{\"state\":\"" + Constants.COMPLETED + "\"}");
        UnityPlayer.UnitySendMessage("ProjectContext", Constants.EARewardedStateChanged, "{\"state\":\"" + Constants.CLOSED + "\"}");
        return true;
    }

    /**
     * Same mapping as the interstitial callback, with the extra COMPLETED state that rewarded ads
     * report.
     */
    private static void setRewardedCallback() {
        mRewardedCallbackDisposable = EBAds.asRewardedObservable()
                .map(state -> {
                    UnityMessage message = new UnityMessage(Constants.EARewardedStateChanged);
                    switch (state) {
                        case RewardedCallback.STATE_CACHED:
                            message.put(Constants.STATE, Constants.CACHED);
                            break;
                        case RewardedCallback.STATE_SHOWN:
                            message.put(Constants.STATE, Constants.SHOWN);
                            break;
                        case RewardedCallback.STATE_CLICKED:
                            message.put(Constants.STATE, Constants.CLICKED);
                            break;
                        case RewardedCallback.STATE_COMPLETED:
                            message.put(Constants.STATE, Constants.COMPLETED);
                            break;
                        case RewardedCallback.STATE_CLOSED:
                            message.put(Constants.STATE, Constants.CLOSED);
                            break;
                    }
                    return message;
                })
                .doOnNext(message -> message.send(UNITY_OBJECT))
                .subscribe();
    }

    public static void SetAppScreen(String params) {
        // Reads the "screen" field from the JSON params.
        EBAds.setAppScreen(UnityParams.parse(params, "couldn't parse SetAppScreen params").getString(Constants.SCREEN));
    }
}
