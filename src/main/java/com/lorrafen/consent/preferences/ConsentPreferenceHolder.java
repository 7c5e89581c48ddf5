/*
 * Base class that opens ConsentSettings and binds one rx-preferences Preference to each consent
 * key, for subclasses to read, write and observe. Building the settings runs ConsentMigration
 * before any Preference is bound, so stored values are already upgraded. Every field is final and
 * set only in the constructor, so each holder has its own ConsentSettings, and all of its
 * Preferences sit on that one store. The public getters expose only some of them. The passed flag,
 * update lock, detection string, ads visibility, server revisions and sent flag are reachable only
 * from subclasses.
 */
package com.lorrafen.consent.preferences;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;
import com.f2prateek.rx.preferences2.Preference;

public abstract class ConsentPreferenceHolder {

    protected final ConsentSettings mSettings;

    protected final com.f2prateek.rx.preferences2.Preference<Integer> mGdprStatePref;
    protected final com.f2prateek.rx.preferences2.Preference<Boolean> mLimitAdTrackingPref;
    protected final com.f2prateek.rx.preferences2.Preference<Boolean> mGdprPassedPref;

    protected final com.f2prateek.rx.preferences2.Preference<Integer> mGdprStateFixedPref;
    protected final com.f2prateek.rx.preferences2.Preference<Boolean> mLimitAdTrackingFixedPref;

    protected final com.f2prateek.rx.preferences2.Preference<Boolean> mUpdateLockPref;
    protected final com.f2prateek.rx.preferences2.Preference<String> mGdprDetectionPref;

    protected final com.f2prateek.rx.preferences2.Preference<Boolean> mConsentAdsVisiblePref;

    protected final com.f2prateek.rx.preferences2.Preference<String> mLocalPrivacyPolicyRevPref;
    protected final com.f2prateek.rx.preferences2.Preference<String> mServerPrivacyPolicyRevPref;
    protected final com.f2prateek.rx.preferences2.Preference<String> mLocalTermsRevPref;
    protected final com.f2prateek.rx.preferences2.Preference<String> mServerTermsRevPref;

    protected final com.f2prateek.rx.preferences2.Preference<Integer> mConsentEasyStatePref;
    protected final com.f2prateek.rx.preferences2.Preference<Integer> mConsentAdsStatePref;
    protected final com.f2prateek.rx.preferences2.Preference<Long> mConsentEasyDatePref;
    protected final com.f2prateek.rx.preferences2.Preference<Long> mConsentAdsDatePref;
    protected final com.f2prateek.rx.preferences2.Preference<Boolean> mConsentSentPref;
    protected final com.f2prateek.rx.preferences2.Preference<String> mIABConsentStringPref;

    protected ConsentPreferenceHolder(@NonNull Context context) {
        // This must come first: the constructor runs migration, and every preference below is
        // taken from this instance.
        mSettings = new ConsentSettings(context);

        // An unset GDPR state reads as GDPRState.UNKNOWN.
        mGdprStatePref = mSettings.getIntegerPreference(ConsentSettings.KEY_GDPR_STATE, GDPRState.UNKNOWN);
        mLimitAdTrackingPref = mSettings.getBooleanPreference(ConsentSettings.KEY_LIMIT_AD_TRACKING);
        mGdprPassedPref = mSettings.getBooleanPreference(ConsentSettings.KEY_GDPR_PASSED);

        // The Fixed preferences are kept apart from the detected ones above. Migration writes them
        // for a legacy full consent, setting APPLIES and ad-tracking limits off.
        mGdprStateFixedPref = mSettings.getIntegerPreference(ConsentSettings.KEY_GDPR_STATE_FIXED, GDPRState.UNKNOWN);
        mLimitAdTrackingFixedPref = mSettings.getBooleanPreference(ConsentSettings.KEY_LIMIT_AD_TRACKING_FIXED);

        mUpdateLockPref = mSettings.getBooleanPreference(ConsentSettings.KEY_UPDATE_LOCK);
        mGdprDetectionPref = mSettings.getStringPreference(ConsentSettings.KEY_GDPR_DETECTION);

        mConsentAdsVisiblePref = mSettings.getBooleanPreference(ConsentSettings.KEY_CONSENT_ADS_VISIBLE);

        mLocalPrivacyPolicyRevPref = mSettings.getStringPreference(ConsentSettings.KEY_LOCAL_PRIVACY_POLICY_REV);
        mServerPrivacyPolicyRevPref = mSettings.getStringPreference(ConsentSettings.KEY_SERVER_PRIVACY_POLICY_REV);
        mLocalTermsRevPref = mSettings.getStringPreference(ConsentSettings.KEY_LOCAL_TERMS_REV);
        mServerTermsRevPref = mSettings.getStringPreference(ConsentSettings.KEY_SERVER_TERMS_REV);

        // Unset consent states read as ConsentState.UNKNOWN. For example, a legacy unknown state
        // leaves both keys unwritten after migration, so both read as this default.
        mConsentEasyStatePref = mSettings.getIntegerPreference(ConsentSettings.KEY_CONSENT_EASY_STATE, ConsentState.UNKNOWN);
        mConsentAdsStatePref = mSettings.getIntegerPreference(ConsentSettings.KEY_CONSENT_ADS_STATE, ConsentState.UNKNOWN);
        mConsentEasyDatePref = mSettings.getLongPreference(ConsentSettings.KEY_CONSENT_EASY_DATE);
        mConsentAdsDatePref = mSettings.getLongPreference(ConsentSettings.KEY_CONSENT_ADS_DATE);

        // Migration leaves this false for every user it converts.
        mConsentSentPref = mSettings.getBooleanPreference(ConsentSettings.KEY_CONSENT_SENT);
        mIABConsentStringPref = mSettings.getStringPreference(ConsentSettings.KEY_CONSENT_IAB_STRING);
    }

    /**
     * Each call returns the same Preference instance that was created in the constructor.
     */
    @NonNull
    public Preference<Integer> getGdprStatePref() {
        return mGdprStatePref;
    }

    @NonNull
    public Preference<Integer> getGdprStateFixedPref() {
        return mGdprStateFixedPref;
    }

    @NonNull
    public Preference<Boolean> getLimitAdTrackingFixedPref() {
        return mLimitAdTrackingFixedPref;
    }

    @NonNull
    public Preference<String> getLocalPrivacyPolicyRevPref() {
        return mLocalPrivacyPolicyRevPref;
    }

    @NonNull
    public Preference<String> getLocalTermsRevPref() {
        return mLocalTermsRevPref;
    }

    @NonNull
    public Preference<Integer> getConsentEasyStatePref() {
        return mConsentEasyStatePref;
    }

    @NonNull
    public Preference<Integer> getConsentAdsStatePref() {
        return mConsentAdsStatePref;
    }

    @NonNull
    public Preference<Long> getConsentEasyDatePref() {
        return mConsentEasyDatePref;
    }

    @NonNull
    public Preference<Long> getConsentAdsDatePref() {
        return mConsentAdsDatePref;
    }

    @NonNull
    public Preference<String> getIABConsentStringPref() {
        return mIABConsentStringPref;
    }

    @NonNull
    public Preference<Boolean> getLimitAdTrackingPref() {
        return mLimitAdTrackingPref;
    }
}
