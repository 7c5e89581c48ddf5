/*
 * Tells ad screens apart from the app's own screens by matching activity class names against a
 * fixed set, and builds reactive streams of activity changes from the shared Lifecycle tracker.
 * Listed activities count as ad screens, and any other activity counts as a client screen. The
 * client and foreground trackers combine live state events with a one-shot snapshot of the current
 * activity. The lifecycle tracker turns resumes into SHOWN or CLOSED states.
 */
package com.lorrafen.ads;

import android.app.Activity;

import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;
import com.lorrafen.lifecycle.activity.ActivityTracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

public final class AdNetwork {

    // Unknown ad network name
    public static final String UNKNOWN = "unknown";

    // Integrated ad networks
    public static final String
            ADMOB = "admob",
            UNITY = "unity",
            IRONSOURCE = "ironsource",
            APPLOVIN = "applovin",
            FACEBOOK = "facebook",
            MOPUB = "mopub",
            VERIZON = "verizon",
            PUBNATIVE = "pubnative",
            INMOBI = "inmobi",
            YANDEX = "yandex",
            INNERACTIVE = "inneractive",
            SMAATO = "smaato",
            MYTARGET = "mytarget",
            AMAZON = "amazon",
            BIDMACHINE = "bidmachine";

    // All ad network activities for tracking
    private static final HashSet<String> ACTIVITIES = new HashSet<String>() {{
        // Amazon Ads
        add("com.amazon.device.ads.DTBActivity");

        // MoPub
        add("com.mopub.mobileads.MoPubActivity");
        add("com.mopub.mobileads.MraidActivity");
        add("com.mopub.common.MoPubBrowser");
        add("com.mopub.mobileads.MraidVideoPlayerActivity");
        add("com.mopub.mobileads.RewardedMraidActivity");
        add("com.mopub.common.privacy.ConsentDialogActivity");

        // Smaato
        add("com.smaato.soma.interstitial.InterstitialActivity");
        add("com.smaato.soma.video.VASTAdActivity");
        add("com.smaato.soma.ExpandedBannerActivity");

        // IronSource
        add("com.ironsource.sdk.controller.ControllerActivity");
        add("com.ironsource.sdk.controller.InterstitialActivity");
        add("com.ironsource.sdk.controller.OpenUrlActivity");

        // AppLovin
        add("com.applovin.adview.AppLovinInterstitialActivity");
        add("com.applovin.impl.adview.AppLovinOrientationAwareInterstitialActivity");
        add("com.applovin.mediation.MaxDebuggerActivity");
        add("com.applovin.mediation.MaxDebuggerDetailActivity");

        // Facebook
        add("com.facebook.ads.AudienceNetworkActivity");
        add("com.facebook.ads.internal.ipc.RemoteANActivity");

        // AdMob
        add("com.google.android.gms.ads.AdActivity");
        add("com.google.android.gms.common.api.GoogleApiActivity");

        // My.Target
        add("com.my.target.common.MyTargetActivity");

        // Unity Ads
        add("com.unity3d.services.ads.adunit.AdUnitActivity");
        add("com.unity3d.services.ads.adunit.AdUnitTransparentActivity");
        add("com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity");
        add("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity");

        // Fyber
        add("com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity");
        add("com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity");
        add("com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivity");
        add("com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore");

        // Yandex
        add("com.yandex.mobile.ads.AdActivity");

        // PubNative
        add("net.pubnative.lite.sdk.consent.UserConsentActivity");
        add("net.pubnative.lite.sdk.interstitial.activity.MraidInterstitialActivity");
        add("net.pubnative.lite.sdk.interstitial.activity.VastInterstitialActivity");

        // InMobi
        add("com.inmobi.rendering.InMobiAdActivity");

        // AppLovin
        add("com.applovin.sdk.AppLovinWebViewActivity");

        // Verizon
        add("com.verizon.ads.interstitialvastadapter.VASTActivity");
        add("com.verizon.ads.interstitialwebadapter.WebViewActivity");
        add("com.verizon.ads.webview.MRAIDExpandedActivity");

        // InMobi
        add("com.inmobi.ads.rendering.InMobiAdActivity");

        // BidMachine
        add("io.bidmachine.adapters.mraid.MraidActivity");
        add("io.bidmachine.nativead.view.VideoPlayerActivity");
        add("io.bidmachine.ads.networks.mraid.MraidActivity");

        // Lorrafen cross promo
        add("com.lorrafen.crosspromo.ui.CrossPromoActivity");
        add("com.lorrafen.crosspromo.ui.DialogCrossPromoActivity");
        add("com.lorrafen.crosspromo.ui.HtmlCrossPromoActivity");

        // Lorrafen app rate
        add("com.lorrafen.rate.ui.RateActivity");

        // ExploreStack IAB MRAID / VAST
        add("com.explorestack.iab.mraid.activity.MraidActivity");
        add("com.explorestack.iab.vast.activity.VastActivity");
    }};

    /**
     * Returns true is activity is from client (used for revenue, inactivity)
     */
    public static boolean isClientActivity(Activity activity) {
        // Membership is tested with getLocalClassName(), which gives the fully qualified name for
        // classes outside the application's package. Any activity not in the set counts as a
        // client activity.
        return !ACTIVITIES.contains(activity.getLocalClassName());
    }

    /**
     * Resumed client activities.
     */
    public static Observable<Activity> getClientActivityTracker() {
        // A delay of 0 subscribes at once.
        return getClientActivityTracker(0);
    }

    /**
     * Resumed client activities with subscription delay in secs.
     */
    public static Observable<Activity> getClientActivityTracker(int delayInSeconds) {
        final ActivityTracker activityTracker = Lifecycle.asActivityTracker();

        // A one-shot snapshot of the activity already resumed at subscription time, so a
        // subscriber need not wait for the next resume. It emits nothing when no activity is
        // resumed.
        final Observable<Activity> initialResumedActivity = Observable.create(emitter -> {
            final Activity resumedActivity = activityTracker.getResumedActivity();
            if (resumedActivity != null) {
                emitter.onNext(resumedActivity);
            }
            emitter.onComplete();
        });

        // Only resume events pass; every other state change is dropped here.
        final Observable<Activity> newResumedActivities =
                Lifecycle.asActivityObservable()
                        .filter(it -> it.getFirst() == ActivityState.RESUMED)
                        .map(Pair::getSecond);

        // The live stream is subscribed first and the snapshot second. Items then pass only if
        // they are not listed ad activities and are still the tracker's resumed activity when
        // checked, which drops stale resumes. delaySubscription postpones both the subscription
        // and the snapshot by the given number of seconds, and results are delivered on the main
        // thread.
        return newResumedActivities.mergeWith(initialResumedActivity)
                .filter(activity -> !ACTIVITIES.contains(activity.getLocalClassName()))
                .filter(activity -> activityTracker.getResumedActivity() == activity)
                .delaySubscription(delayInSeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Tracker for ad activities. If activity is client activity, event will be CLOSED.
     *
     * @see AdLifecycleState
     */
    @AdLifecycleState
    public static Observable<Integer> getAdLifecycleTracker() {
        final ActivityTracker activityTracker = Lifecycle.asActivityTracker();

        // The RESUMED filter runs on the computation scheduler, and the chain returns to the main
        // thread before comparing with the tracker's resumed activity. Each resume maps to SHOWN
        // for a listed activity and to CLOSED otherwise, and distinctUntilChanged collapses
        // repeats. For example, resumes of client A, client B, ad X and client A emit CLOSED,
        // SHOWN, CLOSED. NOT_SHOWN is never emitted by this stream.
        return activityTracker.asObservable()
                .observeOn(Schedulers.computation())
                .filter(it -> it.getFirst() == ActivityState.RESUMED)
                .map(Pair::getSecond)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(activity -> activityTracker.getResumedActivity() == activity)
                .map(activity -> {
                    if (ACTIVITIES.contains(activity.getLocalClassName())) {
                        return AdLifecycleState.SHOWN;
                    } else {
                        return AdLifecycleState.CLOSED;
                    }
                })
                .distinctUntilChanged();
    }

    /**
     * Close ad activity
     */
    public static void closeAdScreen() {
        final ActivityTracker activityTracker = Lifecycle.asActivityTracker();
        final Activity foregroundActivity = activityTracker.getForegroundActivity();
        // Only a listed ad activity is finished. With no foreground activity, or with a client one
        // in front, the call does nothing.
        if (foregroundActivity != null && !isClientActivity(foregroundActivity)) {
            foregroundActivity.finish();
        }
    }

    /**
     * Tracker for foreground activity
     */
    public static Observable<Activity> getActivityTracker() {
        {
            final ActivityTracker activityTracker = Lifecycle.asActivityTracker();
            // Unlike the other trackers, this passes events of every state, not just resumes, plus
            // a one-shot snapshot of the foreground activity, and it drops any activity that is
            // already finishing. No scheduler is set, so items arrive on the thread the tracker
            // emits on.
            return Observable.merge(
                    activityTracker.asObservable()
                            .map(Pair::getSecond),
                    Observable.create(emitter -> {
                        final Activity foregroundActivity = activityTracker.getForegroundActivity();
                        if (foregroundActivity != null) {
                            emitter.onNext(foregroundActivity);
                        }
                        emitter.onComplete();
                    })
            ).filter(activity -> !activity.isFinishing());
        }
    }
}
