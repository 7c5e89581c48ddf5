/*
 * Keeps the process-wide consent state in inherited preferences and exposes it as RxJava streams:
 * whether consent is held, whether GDPR applies, limit-ad-tracking, personalized ads and an IAB
 * consent string. The constructor builds the request, IAB, logger, region, LAT and flow helpers,
 * all sharing the same preference objects. It then tries to send consent and subscribes to
 * session, foreground and IAB input changes. acquireConsentAsObservable chooses how to reach the
 * consent UI, and setConsentState records each answer and sends consent once it is complete.
 * Privacy policy and terms revisions are kept as local and server pairs, and viewing a newer one
 * resends consent.
 */
package com.lorrafen.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.PublicApi;
import com.lorrafen.consent.analytics.ConsentLogger;
import com.lorrafen.consent.browser.ConsentBrowserActivity;
import com.lorrafen.consent.detector.ConsentLatDetector;
import com.lorrafen.consent.detector.ConsentRegionDetector;
import com.lorrafen.consent.iab.IABConsentManager;
import com.lorrafen.consent.iab.IABSubjectToGdpr;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentIAB;
import com.lorrafen.consent.preferences.ConsentPreferenceHolder;
import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;
import com.lorrafen.consent.ui.BaseUIController;
import com.lorrafen.consent.ui.ConsentUIController;
import com.lorrafen.consent.utils.ActivityUtils;
import com.lorrafen.consent.utils.ComparableVersion;
import com.lorrafen.consent.utils.ConsentUtils;
import com.lorrafen.consent.web.ConsentRequestManager;
import com.lorrafen.extensions.AppExtKt;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.app.ApplicationState;
import com.lorrafen.lifecycle.session.SessionState;
import com.lorrafen.web.ConnectionManager;
import com.lorrafen.web.identification.Identification;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.CompletableSubject;

import java.util.Objects;

/**
 * The preferences read and written here (states, dates, flags, fixed values, revisions) come from
 * ConsentPreferenceHolder, and each is used through get, set, isSet and asObservable.
 */
public class Consent extends ConsentPreferenceHolder implements ConsentApi {
    /**
     * Set once, under the class lock in init. It is volatile so that the unlocked null checks in
     * init and getInstance see a fully built object.
     */
    private static volatile Consent sInstance;

    private final ConnectionManager mConnectionManager;
    private final ConsentRequestManager mRequestManager;
    private final IABConsentManager mIABConsentManager;
    private final ConsentLogger mConsentLogger;
    private final ConsentRegionDetector mRegionDetector;
    private final ConsentLatDetector mLatDetector;
    private final ConsentFlowManager mFlowManager;

    //Network
    private final CompositeDisposable mNetworkDisposable = new CompositeDisposable();
    /**
     * Holds the last string from registerIABConsentProvider. As a BehaviorSubject it replays the
     * current value to late subscribers of getIABConsentObservable, and that stream stays silent
     * until the first string arrives.
     */
    private final BehaviorSubject<String> mIABConsentSubject = BehaviorSubject.create();
    /**
     * Fed only by the foreground listener in registerLifecycleListener. Every stream that combines
     * getLimitAdTrackingObservable therefore emits nothing until the app has come to the
     * foreground once and the LAT detector has answered.
     */
    private final BehaviorSubject<Boolean> mLatSubject = BehaviorSubject.create();
    /**
     * Completes the first time a controller is attached and cannot fire again. A subscription made
     * after completion, as in onSessionStart, runs its completion action at once.
     */
    private final CompletableSubject mRemoteUIControllerAttachedSubject = CompletableSubject.create();

    /**
     * Set by useCustomUI and never cleared here. While it is set, onSessionStart waits for an
     * attached controller before showing the UI.
     */
    private boolean useCustomUI;
    /**
     * Handed to ConsentFlowManager. It is replaced by every acquireConsentAsObservable call (even
     * with null), by setRemoteUIController, and by showConsentUI when the host is a
     * ConsentActivity.
     */
    private BaseUIController mConsentUIController;

    /**
     * Singleton interface
     *
     * @return instance, crashed if not initialized
     */
    @PublicApi
    public static Consent getInstance() {
        Objects.requireNonNull(sInstance);
        return sInstance;
    }

    /**
     * Initialization method
     *
     * @param application application
     * @return instance
     */
    @PublicApi
    public static Consent init(Context application) {
        // Double-checked locking. The outer check skips the lock after construction, and the inner
        // one stops two racing threads from both constructing. Later calls ignore their context
        // argument.
        if (sInstance == null) {
            synchronized (Consent.class) {
                if (sInstance == null) {
                    // A null context is rejected only on the constructing call.
                    Objects.requireNonNull(application);
                    sInstance = new Consent(application);
                }
            }
        }
        return sInstance;
    }

    private Consent(Context context) {
        super(context);

        // The preferences are usable here because the superclass constructor runs first.
        ConsentLog.i("Consent %s state: %s", "consent_easy", ConsentUtils.consentStateToString(mConsentEasyStatePref.get()));
        ConsentLog.i("Consent %s state: %s", "consent_ads", ConsentUtils.consentStateToString(mConsentAdsStatePref.get()));

        mConnectionManager = ConnectionManager.getInstance(context);
        mRequestManager = new ConsentRequestManager(context, mConnectionManager, mConsentSentPref, mGdprDetectionPref);

        mIABConsentManager = new IABConsentManager(context);
        // All helpers get the same preference objects, so a write made by any of them is seen by
        // hasConsent and the observables in this class.
        mConsentLogger = new ConsentLogger(mConsentEasyStatePref, mConsentAdsStatePref, mLimitAdTrackingPref, mGdprStatePref, mGdprDetectionPref);
        mRegionDetector = new ConsentRegionDetector(mRequestManager, mConnectionManager, mConsentLogger, mGdprStatePref, mGdprPassedPref);
        mLatDetector = new ConsentLatDetector(Identification.getInstance(), mLimitAdTrackingPref, mGdprPassedPref, mConsentLogger);
        mFlowManager = new ConsentFlowManager(context, mGdprStatePref, mLimitAdTrackingPref, mConsentEasyStatePref, mConsentAdsStatePref, mGdprPassedPref, mConsentAdsVisiblePref, mConsentLogger);

        // The helpers must exist before this call. A consent that was given earlier but not yet
        // sent goes out at startup, before the listeners are registered.
        sendConsent();
        registerLifecycleListener();
        registerIABConsentProvider();
    }

    @PublicApi
    public static Observable<Boolean> asConsentObservable() {
        return getInstance().getConsentObservable();
    }

    @PublicApi
    public static Observable<Integer> asGDPRAppliesObservable() {
        return getInstance().getGDPRAppliesObservable();
    }

    @PublicApi
    public static Observable<Boolean> asLimitAdTrackingObservable() {
        return getInstance().getLimitAdTrackingObservable();
    }

    @PublicApi
    public static Observable<Boolean> asPersonalizedAdsObservable() {
        // Emits true only when LAT is off and GDPR either does not apply, or applies with ads
        // ACCEPTED. For example APPLIES, ACCEPTED and LAT false give true. Any GDPR value other
        // than APPLIES or NOT_APPLIES gives false.
        return Observable.combineLatest(
                getInstance().getGDPRAppliesObservable(),
                getInstance().getConsentAdsObservable(),
                getInstance().getLimitAdTrackingObservable(),
                (gdprApplies, adsState, lat) -> !lat && (gdprApplies == GDPRState.APPLIES && adsState == ConsentState.ACCEPTED || gdprApplies == GDPRState.NOT_APPLIES))
                .distinctUntilChanged();
    }

    @Override
    public Observable<Boolean> getConsentObservable() {
        // The lambda ignores its arguments and rereads the preferences through hasConsent.
        // distinctUntilChanged drops changes that leave the result the same, for example an LAT
        // flip while GDPR does not apply.
        return Observable.combineLatest(
                mConsentEasyStatePref.asObservable(),
                mConsentAdsStatePref.asObservable(),
                mLimitAdTrackingPref.asObservable(),
                mGdprStatePref.asObservable(),
                (easyState, adsState, lat, gdprState) -> hasConsent())
                .distinctUntilChanged()
                .doOnNext(consent -> ConsentLog.v("Consent update to: %s", consent));
    }

    @Override
    public Observable<Integer> getGDPRAppliesObservable() {
        return mGdprStatePref.asObservable();
    }

    @Override
    public Observable<Integer> getConsentEasyObservable() {
        return mConsentEasyStatePref.asObservable();
    }

    @Override
    public Observable<Integer> getConsentAdsObservable() {
        return mConsentAdsStatePref.asObservable();
    }

    @Override
    public Observable<Boolean> getLimitAdTrackingObservable() {
        // Returns the subject itself, so callers see the latest detected LAT value from foreground
        // switches, not the stored preference.
        return mLatSubject;
    }

    @Override
    public Observable<ConsentIAB> getIABConsentObservable() {
        // The first flag follows the asPersonalizedAdsObservable rule. The second is false only
        // for NOT_APPLIES with LAT off. The string is already empty unless
        // registerIABConsentProvider found APPLIES, ACCEPTED and LAT off.
        return Observable.combineLatest(
                getGDPRAppliesObservable(),
                getLimitAdTrackingObservable(),
                mIABConsentSubject,
                getConsentAdsObservable(),
                (gdprApplies, lat, iabString, adsState) ->
                        new ConsentIAB(
                                !lat && (gdprApplies == GDPRState.APPLIES && adsState == ConsentState.ACCEPTED || gdprApplies == GDPRState.NOT_APPLIES),
                                gdprApplies != GDPRState.NOT_APPLIES || lat,
                                iabString));
    }

    /**
     * Stores the choice and its time for one of the two literal page names and clears the sent
     * flag, so that sendConsent transmits again. Any other page name stores nothing but still
     * reaches the hasConsent check below.
     */
    @Override
    public void setConsentState(String page, int choice) {
        ConsentLog.i("Consent %s state update: %s", page, ConsentUtils.consentStateToString(choice));
        switch (page) {
            case "consent_easy":
                mConsentEasyDatePref.set(System.currentTimeMillis());
                mConsentEasyStatePref.set(choice);
                mConsentSentPref.set(false);
                break;
            case "consent_ads":
                mConsentAdsDatePref.set(System.currentTimeMillis());
                mConsentAdsStatePref.set(choice);
                mConsentSentPref.set(false);
                break;
            default:
                // Unexpected
        }

        // Once consent is complete the flow is marked passed, the fixed-value lock is released and
        // consent is sent. The closed-screens count is logged only on the first pass: 1 when the
        // easy page completes it, 2 otherwise.
        if (hasConsent()) {
            if (!mGdprPassedPref.get()) {
                mConsentLogger.logScreensClosed(page.equals("consent_easy") ? 1 : 2);
            }
            mGdprPassedPref.set(true);
            mUpdateLockPref.set(false); //unlock
            sendConsent();
        }
    }

    @Override
    public ConsentLogger getLogger() {
        return mConsentLogger;
    }

    @Override
    public void setRemoteUIController(BaseUIController uiController) {
        ConsentLog.v("setRemoteUIController: %s", uiController);
        // Completing the subject releases an onSessionStart that is waiting for a custom
        // controller.
        mConsentUIController = uiController;
        mRemoteUIControllerAttachedSubject.onComplete();
    }

    @Override
    public Observable<Boolean> acquireConsentAsObservable(FragmentActivity activity, boolean force) {
        return acquireConsentAsObservable(activity, null, force);
    }

    @Override
    public Observable<Boolean> acquireConsentAsObservable(FragmentActivity activity, BaseUIController uiController, boolean force) {
        ConsentLog.v("acquireConsentAsObservable force: %s, UiController %s", force, uiController);
        // Overwrites any earlier controller, even with null. Only a non-null controller completes
        // the attachment subject.
        this.mConsentUIController = uiController;
        if (mConsentUIController != null) mRemoteUIControllerAttachedSubject.onComplete();
        // Forcing shows the UI at once and skips region and LAT detection. Disposing the returned
        // stream resets the flow manager.
        if (force) {
            showConsentUI(activity);
            return asConsentObservable().doOnDispose(mFlowManager::reset);
        } else {
            // Not forced: a passed flow returns the stream with no UI. A held lock copies the
            // fixed values from an earlier detection into the live preferences before showing the
            // UI. Otherwise region and LAT are detected, stored as fixed values and locked, and
            // then the UI is shown.
            if (mGdprPassedPref.get()) {
                return asConsentObservable();
            } else if (mUpdateLockPref.isSet() && mUpdateLockPref.get()) {
                ConsentLog.d("Applying fixed values: Applies %s and Lat %s", ConsentUtils.gdprStateToString(mGdprStateFixedPref.get()), mLimitAdTrackingFixedPref.get());
                mGdprStatePref.set(mGdprStateFixedPref.get());
                mLimitAdTrackingPref.set(mLimitAdTrackingFixedPref.get());
                showConsentUI(activity);
                return asConsentObservable().doOnDispose(mFlowManager::reset);
            } else {
                // Nothing is emitted until both detectors finish, and a detection error reaches
                // the subscriber as onError.
                return checkGDPRRegionWithLat()
                        .doOnSuccess(this::fixLatAndGDPR)
                        .doOnSuccess((b) -> showConsentUI(activity))
                        .flatMapObservable(b -> asConsentObservable()).doOnDispose(mFlowManager::reset);
            }
        }
    }

    @Override
    public void useCustomUI() {
        ConsentLog.v("Use custom UI");
        // From now on onSessionStart waits for setRemoteUIController, or for a controller passed
        // to acquisition, before it shows anything.
        this.useCustomUI = true;
    }

    @Override
    public void sendEventWithConsentParams(String eventName) {
        mConsentLogger.logEventWithDefaultParams(eventName);
    }

    private void registerLifecycleListener() {
        // Each session start retries a pending send. The region and LAT check in onSessionStart
        // runs only after the flow has passed.
        Lifecycle.asSessionObservable()
                .filter(session -> session.getState() == SessionState.STARTED)
                .doOnNext(session -> sendConsent())
                .filter(session -> mGdprPassedPref.get())
                .doOnNext(session -> onSessionStart())
                .subscribe();

        // Each switch to the foreground asks the LAT detector again and pushes the answer into
        // mLatSubject, which feeds every LAT-based stream, including the IAB provider.
        Lifecycle.asApplicationObservable()
                .filter(state -> state == ApplicationState.FOREGROUND)
                .flatMap(state -> mLatDetector.get().toObservable())
                .doOnNext(b -> ConsentLog.v("Realtime LAT update on App state: " + b))
                .doOnNext(mLatSubject::onNext)
                .subscribe();
    }

    /**
     * Session start event. Checking GDPR states again.
     */
    private void onSessionStart() {
        ConsentLog.d("Checking on session start");

        // Ads state UNKNOWN means the ads page has no answer. Region and LAT are detected and
        // locked, a resumed activity is awaited, and the UI is then shown on the main thread.
        if (mConsentAdsStatePref.get() == ConsentState.UNKNOWN) {
            checkGDPRRegionWithLat()
                    .doOnSuccess(this::fixLatAndGDPR)
                    .flatMap(g -> ActivityUtils.asActivityResumedSingle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(activity -> {
                        if (useCustomUI) {
                            // If a controller is already attached the subject has completed, so
                            // the UI shows immediately. Otherwise it waits for the attachment.
                            mRemoteUIControllerAttachedSubject
                                    .doOnComplete(() -> showConsentUI(activity))
                                    .doOnError(e -> ConsentLog.e("Error on remote ui show", e))
                                    .subscribe();
                        } else {
                            showConsentUI(activity);
                        }
                    })
                    .doOnError(e -> ConsentLog.e("Error on LAT & GDPR state update", e))
                    .subscribe();
        } else {
            // The detection result is not used here, and nothing runs while consent is still
            // unsent.
            if (mConsentSentPref.get()) {
                // Update GDPR window and applies on session start with sent consent
                checkGDPRRegionWithLat().subscribe();
            }
        }
    }

    /**
     * Stores the detected LAT & GDPR state as fixed values
     *
     * @param pair obtained by latDetector and regionDetector
     */
    private void fixLatAndGDPR(Pair<Boolean, Integer> pair) {
        ConsentLog.d("Fixing Applies %s and Lat %s", ConsentUtils.gdprStateToString(pair.second), pair.first);
        // The lock makes the next non-forced acquisition reuse these values instead of detecting
        // again, until setConsentState releases it. pair.first is LAT and pair.second is the GDPR
        // state, matching the zip order in checkGDPRRegionWithLat.
        mUpdateLockPref.set(true);
        mLimitAdTrackingFixedPref.set(pair.first);
        mGdprStateFixedPref.set(pair.second);
    }

    /**
     * Starts consent acquiring flow
     *
     * @param activity host activity
     */
    private void showConsentUI(Activity activity) {
        ConsentLog.d("Show consent UI");
        // Once consent holds this does nothing, so repeated session starts or forced calls do not
        // reopen the UI.
        if (hasConsent()) {
            ConsentLog.d("Consent is acquired. Ignore show");
        } else {
            // Inside ConsentActivity, a new built-in controller runs the flow in place. A
            // controller that is not a ConsentUIController runs it in the given activity, which is
            // cast to FragmentActivity. Otherwise ConsentActivity is started with the force
            // action, and its onCreate then acquires with force true.
            if (activity instanceof ConsentActivity) {
                mConsentUIController = new ConsentUIController(activity);
                mFlowManager.startFlow((FragmentActivity) activity, mConsentUIController);
            } else if (mConsentUIController != null && !(mConsentUIController instanceof ConsentUIController)) {
                // ui controller created outside the module
                mFlowManager.startFlow((FragmentActivity) activity, mConsentUIController);
            } else {
                ConsentLog.d("Start consent acquiring with new Activity");
                Intent intent = new Intent(activity, ConsentActivity.class);
                intent.setAction(ConsentActivity.ACTION_FORCE_ACQUIRE);
                activity.startActivity(intent);
            }
        }
    }

    private Single<Pair<Boolean, Integer>> checkGDPRRegionWithLat() {
        // Runs both detectors and pairs their results as (LAT, GDPR state). The Single fails if
        // either detector fails.
        return Single.zip(mLatDetector.detect(), mRegionDetector.detect(), Pair::new);
    }

    /**
     * Observer method on GDPR changes
     */
    private void registerIABConsentProvider() {
        // Recomputes on any input change and feeds both the IAB manager and mIABConsentSubject.
        // The GDPR flag is enabled when GDPR applies or LAT is on. The string is passed on only
        // for APPLIES, ACCEPTED and LAT off, otherwise it is empty. For example, NOT_APPLIES with
        // LAT off gives disabled and "".
        Observable.combineLatest(
                mGdprStatePref.asObservable(),
                mConsentAdsStatePref.asObservable(),
                getLimitAdTrackingObservable(),
                mIABConsentStringPref.asObservable(),
                (gdprState, adsState, lat, iabString) -> {
                    IABSubjectToGdpr subjectToGdpr =
                            gdprState == GDPRState.APPLIES || lat
                                    ? IABSubjectToGdpr.CMPGDPREnabled
                                    : IABSubjectToGdpr.CMPGDPRDisabled;

                    String iabConsent = gdprState == GDPRState.APPLIES && adsState == ConsentState.ACCEPTED && !lat
                            ? iabString
                            : "";

                    return new Pair<>(iabConsent, subjectToGdpr);
                })
                .doOnNext(iabConsentState -> ConsentLog.v("IABConsent string provide: %s", iabConsentState.first))
                .doOnNext(mIABConsentManager::updateIABConsent)
                .map(iabConsentStatePair -> iabConsentStatePair.first)
                .doOnNext(mIABConsentSubject::onNext)
                .doOnError(e -> ConsentLog.e("Error on IABConsent string changer", e))
                .subscribe();
    }

    /**
     * Easy consent is always required; ads consent is required too when
     * GDPR applies without LAT or when the ads screen is visible now.
     */
    private boolean hasConsent() {
        // Any answer on the ads page counts, not only acceptance, while the easy page needs
        // ACCEPTED.
        boolean easyConsent = mConsentEasyStatePref.get() == ConsentState.ACCEPTED;
        boolean adsConsent = mConsentAdsStatePref.get() != ConsentState.UNKNOWN;

        // Grouping: (LAT off and GDPR APPLIES) or the ads page visible. Example: easy ACCEPTED,
        // ads UNKNOWN, NOT_APPLIES and the ads page hidden give true. The same values with APPLIES
        // and LAT off give false.
        if (!mLimitAdTrackingPref.get() && mGdprStatePref.get() == GDPRState.APPLIES || mFlowManager.isConsentAdsVisibleNow()) {
            return easyConsent && adsConsent;
        }

        return easyConsent;
    }

    /**
     * Drops any pending send or connectivity wait and clears the sent flag, so a consent that was
     * already sent goes out again. Used after a newer policy or terms revision is viewed.
     */
    private void sendConsentForce() {
        mNetworkDisposable.clear();
        mConsentSentPref.set(false);
        sendConsent();
    }

    private void sendConsent() {
        // Both guards also apply when this is called from the constructor, a session start or a
        // network reconnect.
        if (!hasConsent()) {
            // Consent has not been acquired
            return;
        }

        if (mConsentSentPref.get()) {
            // Consent has been already sent
            return;
        }

        // Clearing first keeps at most one pending send or connectivity wait.
        mNetworkDisposable.clear();
        if (!mConnectionManager.isNetworkAvailable()) {
            // Waits for the next connected state and then re-enters sendConsent, which rechecks
            // both guards and replaces this wait.
            Disposable disposable = mConnectionManager
                    .asConnectivityObservable()
                    .filter(b -> b)
                    .doOnNext(b -> ConsentLog.v("Connected to Internet"))
                    .doOnNext(b -> sendConsent())
                    .doOnError(e -> ConsentLog.e("Error on Connectivity observable", e))
                    .subscribe();
            mNetworkDisposable.add(disposable);
        } else {
            ConsentLog.i("Sending consent to server");
            // This method does not set the sent flag. A success is logged through the logger and a
            // failure only through ConsentLog.
            Disposable disposable = mRequestManager.sendConsent(this)
                    .ignoreElement()
                    .doOnComplete(mConsentLogger::logConsentSent)
                    .doOnError(e -> ConsentLog.e("Sending to server failed", e))
                    .doOnDispose(() -> ConsentLog.v("Sending to server disposed"))
                    .doOnSubscribe(d -> ConsentLog.v("Sending to server subscribed"))
                    .subscribe();

            mNetworkDisposable.add(disposable);
        }
    }

    /**
     * True for the module's own consent screen and its browser screen.
     */
    public static boolean isConsentActivity(FragmentActivity activity) {
        return activity instanceof ConsentActivity
                || activity instanceof ConsentBrowserActivity;
    }

    public void eraseData() {
        // Clears the backing settings store. Helpers and subscriptions created in the constructor
        // stay in place.
        mSettings.clear();
    }

    public void setAvailableGdprVersions(String privacyPolicyRev, String termsRev) {
        // The first revision seen becomes the local one, so no update is reported on the first
        // call. The server value is overwritten on every call.
        if (!mLocalPrivacyPolicyRevPref.isSet()) {
            mLocalPrivacyPolicyRevPref.set(privacyPolicyRev);
        }
        mServerPrivacyPolicyRevPref.set(privacyPolicyRev);

        if (!mLocalTermsRevPref.isSet()) {
            mLocalTermsRevPref.set(termsRev);
        }
        mServerTermsRevPref.set(termsRev);
    }

    public void showPrivacyPolicy(Runnable completedCallback) {
        // Does nothing when no activity is in the foreground. The debug flag of the app picks
        // which portal page opens.
        Activity activity = Lifecycle.asActivityTracker().getForegroundActivity();
        if (activity != null) {
            String url = AppExtKt.getDebug(activity)
                    ? "https://new.privacy-portal.example/setup-panel"
                    : "https://privacy-portal.example/setup-panel";
            ConsentBrowserActivity.open(activity, completedCallback, url);
        }
    }

    public void setPrivacyPolicyViewed() {
        // Copies the server revision to the local one and forces a resend only when the two
        // differ. With no server revision, or equal revisions, nothing happens.
        if (mServerPrivacyPolicyRevPref.isSet()) {
            if (!TextUtils.equals(mServerPrivacyPolicyRevPref.get(), mLocalPrivacyPolicyRevPref.get())) {
                mLocalPrivacyPolicyRevPref.set(mServerPrivacyPolicyRevPref.get());
                sendConsentForce();
            }
        }
    }

    public void showTerms() {
        Activity activity = Lifecycle.asActivityTracker().getForegroundActivity();
        if (activity != null) {
            String url = "https://privacy-portal.example/terms";
            ConsentBrowserActivity.open(activity, url);
        }
    }

    public void setTermsViewed() {
        // Follows the same rule as setPrivacyPolicyViewed, for the terms revisions.
        if (mServerTermsRevPref.isSet()) {
            if (!TextUtils.equals(mServerTermsRevPref.get(), mLocalTermsRevPref.get())) {
                mLocalTermsRevPref.set(mServerTermsRevPref.get());
                sendConsentForce();
            }
        }
    }

    /**
     * Emits once both revisions have emitted. It is true only when both are non-empty and the
     * local version compares below the server version.
     */
    public Observable<Boolean> isPrivacyPolicyUpdateAvailable() {
        return Observable.combineLatest(
                mLocalPrivacyPolicyRevPref.asObservable().map(ComparableVersion::new),
                mServerPrivacyPolicyRevPref.asObservable().map(ComparableVersion::new),
                Pair::new)
                .map(pair -> !pair.first.isEmpty() && !pair.second.isEmpty() && pair.first.compareTo(pair.second) < 0);
    }

    /**
     * Uses the same rule as isPrivacyPolicyUpdateAvailable, applied to the terms revisions.
     */
    public Observable<Boolean> isTermsUpdateAvailable() {
        return Observable.combineLatest(
                mLocalTermsRevPref.asObservable().map(ComparableVersion::new),
                mServerTermsRevPref.asObservable().map(ComparableVersion::new),
                Pair::new)
                .map(pair -> !pair.first.isEmpty() && !pair.second.isEmpty() && pair.first.compareTo(pair.second) < 0);
    }
}
