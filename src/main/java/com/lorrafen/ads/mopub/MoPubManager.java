/*
 * Starts the MoPub SDK with the BidMachine adapter and, once the SDK reports that init is done,
 * wires consent streams to each mediated network and starts ad-block monitoring. The constructor
 * starts init, and the init callback completes mSdkCompletable. That completion sets the static
 * flag and subscribes the consent and monitoring pipelines, which keep pushing updates as consent
 * values change. Rewarded video setup is separate: initMoPubRewarded must be called, and it
 * completes its own subject after the first tracked activity. A keyword manager, seeded with a
 * default modules keyword, supplies builders for request keywords.
 */
package com.lorrafen.ads.mopub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdNetwork;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.analytics.SdkEvent;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.config.Config;
import com.lorrafen.consent.Consent;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionState;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.MoPubConsentRouter;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.common.util.Reflection;
import com.mopub.mobileads.BidMachineAdapterConfiguration;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.InMobiRouter;
import com.mopub.mobileads.InneractiveRouter;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.my.target.common.MyTargetPrivacy;
import com.unity3d.ads.metadata.MetaData;
import com.verizon.ads.VASAds;
import com.yandex.mobile.ads.MobileAds;

import io.bidmachine.BidMachine;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Initializes MoPub SDK and passes consent to mediated networks.
 */
public class MoPubManager {

    private final SdkConfiguration mSdkConfig;
    private final Consent mConsent;
    private final PersonalInfoManager mPersonalInfoManager;
    /**
     * Completed by the SDK init callback. Callers wait on it through getSdkInitCompletable, and
     * because a CompletableSubject replays completion, late subscribers complete at once.
     */
    private final CompletableSubject mSdkCompletable = CompletableSubject.create();
    /**
     * Completed once the rewarded init call has run on an activity; after that, initMoPubRewarded
     * returns immediately.
     */
    private final CompletableSubject mRewardedCompletable = CompletableSubject.create();
    private final MoPubKeywords mKeywordManager;
    /**
     * Static, so it reports whether any instance's SDK init has completed. It is volatile so that
     * readers on other threads see the write made in the completion block.
     */
    private static volatile boolean mSdkInitialized = false;

    public MoPubManager(@NonNull Application application, @NonNull String sdkConfigAdUnitId) {
        mConsent = Consent.getInstance();

        mSdkConfig = new SdkConfiguration.Builder(sdkConfigAdUnitId)
                .withAdditionalNetwork(BidMachineAdapterConfiguration.class.getName())
                .build();

        // mPersonalInfoManager is assigned before the completion block below is subscribed, so
        // that block can read it even if init has already finished. The subject replays the
        // earlier completion in that case.
        mPersonalInfoManager = initMoPub(application, mSdkConfig);
        mSdkCompletable
                .doOnComplete(() -> {
                    mSdkInitialized = true;
                    startAdRequestMonitoring();
                    initMoPubConsent();
                    initAdMobConsent();
                    initBoolConsent(application);
                    initIABConsent(application);
                })
                .subscribe();

        mKeywordManager = new MoPubKeywords();
        // Defaults are prepended at build time, so every built keyword string starts with
        // modules:2.15.0.
        mKeywordManager.addDefault("modules", "2.15.0");
    }

    private PersonalInfoManager initMoPub(@NonNull Context context, @NonNull SdkConfiguration config) {
        MoPub.initializeSdk(context, config, mSdkCompletable::onComplete);
        return MoPub.getPersonalInformationManager();
    }

    // rewarded videos should be initialized manually by this method
    @NonNull
    public Completable initMoPubRewarded(@Nullable List<String> networksWhichNeedInit) {
        // Once a previous call has completed, a new completed Completable is returned without
        // running init again. Until then, each call starts another wait for an activity.
        if (mRewardedCompletable.hasComplete()) {
            return Completable.complete();
        }

        // Only the first activity from the tracker is used. Errors fail mRewardedCompletable and
        // are then swallowed by onErrorComplete, so this inner subscription reports nothing
        // itself.
        AdNetwork.getActivityTracker()
                .take(1)
                .doOnNext(activity -> {
                    // The static initializeRewardedVideo method is invoked by reflection, with
                    // that activity and the shared SDK configuration.
                    new Reflection.MethodBuilder(null, "initializeRewardedVideo")
                            .setStatic(MoPubRewardedVideos.class)
                            .setAccessible()
                            .addParam(Activity.class, activity)
                            .addParam(SdkConfiguration.class, mSdkConfig)
                            .execute();
                })
                .ignoreElements()
                .doOnComplete(mRewardedCompletable::onComplete)
                .doOnError(mRewardedCompletable::onError)
                .onErrorComplete()
                .subscribe();

        return mRewardedCompletable;
    }

    private void initMoPubConsent() {
        // Consent is re-sent when GDPR applicability, ads consent, limit-ad-tracking or MoPub's
        // own status emits. The pair is (gdprApplies == 1, consent), and limit-ad-tracking forces
        // consent to -1, so consent counts as given only when consentAds is 1 and tracking is not
        // limited. The MoPub status is not part of the pair, so distinctUntilChanged drops its
        // emissions whenever the pair stays the same.
        Observable.combineLatest(
                mConsent.getGDPRAppliesObservable(),
                mConsent.getConsentAdsObservable(),
                mConsent.getLimitAdTrackingObservable(),
                MoPubConsentObservable.create(mPersonalInfoManager),
                (gdprApplies, consentAds, limitAdTracking, status) -> new Pair<>(gdprApplies == 1, limitAdTracking ? -1 : consentAds)
        )
                .distinctUntilChanged()
                .doOnNext(consent -> AdLog.i(LogTag.SDK, "Sending consent to MoPub: applies=" + consent.first + ", consented=" + (consent.second == 1)))
                .doOnNext(consent -> {
                    // set GDPR to MoPubConsentRouter
                    MoPubConsentRouter.setGdprApplies(mPersonalInfoManager, consent.first);

                    // The status is read fresh so that grant or revoke runs only on a difference.
                    // For example, applies=true with consent 1 and status EXPLICIT_NO calls
                    // grantConsent, while status EXPLICIT_YES calls nothing.
                    ConsentStatus status = mPersonalInfoManager.getPersonalInfoConsentStatus();

                    // and grant or revoke consent in PersonalInfoManager
                    if (consent.first) {
                        if (consent.second == 1 && !status.equals(ConsentStatus.EXPLICIT_YES)) {
                            mPersonalInfoManager.grantConsent();
                        } else if (consent.second != 1 && !status.equals(ConsentStatus.EXPLICIT_NO)) {
                            mPersonalInfoManager.revokeConsent();
                        }
                    } else {
                        // When GDPR does not apply, neither grant nor revoke is called; a forced
                        // sync is requested instead.
                        mPersonalInfoManager.requestSyncOverForce();
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void initAdMobConsent() {
        // Only the NPA bundle is passed to AdMob.
        Consent.asPersonalizedAdsObservable()
                .doOnNext(personalized -> {
                    // personalized true becomes the string "0", and false becomes "1".
                    int npa = personalized ? 0 : 1;
                    AdLog.i(LogTag.SDK, "Sending consent to admob: npa=" + npa);
                    GooglePlayServicesAdapterConfiguration.setNpaBundle(String.valueOf(npa));
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Pushes the personalized flag as a boolean to each network here on every emission. inmobi is
     * only logged in this block; its consent is set in initIABConsent.
     */
    private void initBoolConsent(@NonNull Context context) {
        Consent.asPersonalizedAdsObservable()
                .doOnNext(personalized -> {
                    logBoolConsent("ironsource", personalized);
                    IronSource.setConsent(personalized);

                    logBoolConsent("unity", personalized);
                    // Unity's consent is written as metadata under the gdpr.consent key and saved
                    // by commit.
                    final MetaData metaData = new MetaData(context);
                    metaData.set("gdpr.consent", personalized);
                    metaData.commit();

                    logBoolConsent("mytarget", personalized);
                    MyTargetPrivacy.setUserConsent(personalized);

                    logBoolConsent("yandex", personalized);
                    MobileAds.setUserConsent(personalized);

                    logBoolConsent("inneractive", personalized);
                    InneractiveRouter.setGdprConsent(context, personalized);

                    logBoolConsent("inmobi", personalized);
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void logBoolConsent(@NonNull String networkName, boolean personalized) {
        AdLog.i(LogTag.SDK, "Sending bool consent to %s: %s", networkName, personalized ? "grant" : "revoke");
    }

    /**
     * Forwards each IAB consent value to Verizon, Inneractive, BidMachine and InMobi. Unlike the
     * other consent pipelines it has no subscribeOn, so it runs on the thread on which the consent
     * observable emits.
     */
    private void initIABConsent(final Context context) {
        mConsent.getIABConsentObservable()
                .doOnNext(iabConsent -> {
                    AdLog.i(LogTag.SDK, "Sending IAB consent to %s: %s [%s]", "verizon", iabConsent.isApplies() ? "applies" : "not applies", iabConsent.getConsentString());
                    // The consent string is nested as privacyData, then gdpr, then consentMap,
                    // then iab.
                    Map<String, Object> consentMap = new HashMap<>();
                    consentMap.put("iab", iabConsent.getConsentString());

                    Map<String, Object> consentGroup = new HashMap<>();
                    consentGroup.put("consentMap", consentMap);

                    Map<String, Object> privacyData = new HashMap<>();
                    // collectionMode is added only when GDPR applies and consent is not
                    // personalized; in every other case no such key is sent.
                    if (iabConsent.isApplies() && !iabConsent.isPersonalized()) {
                        privacyData.put("collectionMode", "DoNotCollect");
                    }
                    privacyData.put("gdpr", consentGroup);
                    VASAds.setPrivacyData(privacyData);

                    AdLog.i(LogTag.SDK, "Sending IAB consent to %s: [%s]", "inneractive", iabConsent.getConsentString());
                    InneractiveRouter.setGdprConsentString(context, iabConsent.getConsentString());

                    AdLog.i(LogTag.SDK, "Sending IAB consent to %s: [%s], Personalized = %s, subjectToGDPR = %s", "bidmachine", iabConsent.getConsentString(), iabConsent.isPersonalized(), iabConsent.isApplies());
                    BidMachine.setSubjectToGDPR(iabConsent.isApplies());
                    BidMachine.setConsentConfig(iabConsent.isPersonalized(), iabConsent.getConsentString());

                    AdLog.i(LogTag.SDK, "Sending IAB consent to %s: [%s], Personalized = %s, subjectToGDPR = %s", "inmobi", iabConsent.getConsentString(), iabConsent.isPersonalized(), iabConsent.isApplies());
                    InMobiRouter.updateConsent(iabConsent.isPersonalized(), iabConsent.isApplies(), iabConsent.getConsentString());
                })
                .subscribe();
    }

    /**
     * Sends an ad_block_detected analytics event when a session reaches MAY_STOP while the latest
     * request state is FAILED and the config reports isUpdatedOnSession. Because of combineLatest,
     * any later change in request state is also checked against the last MAY_STOP.
     */
    private void startAdRequestMonitoring() {
        Observable.combineLatest(
                Lifecycle.asSessionObservable()
                        .flatMap(Session::asObservable)
                        .filter(sessionState -> sessionState == SessionState.MAY_STOP),
                MoPubRequestsStateObservable.asObservable()
                        .distinctUntilChanged(),
                (sessionState, mopubState) -> mopubState == MoPubRequestsStateObservable.State.FAILED
                        && Config.getInstance().isUpdatedOnSession()
        )
                .filter(blocked -> blocked)
                .doOnNext(blocked -> AdLog.d(LogTag.SDK, "potentially Ad blocked"))
                .map(blocked -> new Event.Builder(SdkEvent.ad_block_detected.name()))
                .map(Event.Builder::build)
                .doOnNext(event -> event.send(Analytics.getInstance()))
                .doOnError(e -> {
                    AdLog.e(LogTag.SDK, "Error on AdRequestMonitoring", e);
                })
                .subscribe();
    }

    /**
     * Set synchronously once MoPub SDK initialization completes.
     */
    public static boolean isSdkInitialized() {
        return mSdkInitialized;
    }

    @NonNull
    public Completable getSdkInitCompletable() {
        // Completes when MoPub init finishes, or at once for callers that subscribe after it has
        // finished.
        return mSdkCompletable;
    }

    @NonNull
    public MoPubKeywords.MoPubKeywordsBuilder newKeywordsBuilder() {
        // Each builder starts empty, and the defaults are added in front of its keywords when it
        // is built.
        return mKeywordManager.createBuilder();
    }

}
