/*
 * Names the SharedPreferences store and keys for consent data, and gives out typed rx-preferences
 * Preference objects taken from BaseSettings' mRxPref. The constructor runs ConsentMigration
 * straight after the base constructor, so any code holding a ConsentSettings sees upgraded data.
 * The keys and getters are package-private, so they are used by the preference holder and the
 * migration in this package.
 */
package com.lorrafen.consent.preferences;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.settings.BaseSettings;
import com.f2prateek.rx.preferences2.Preference;

public class ConsentSettings extends BaseSettings {

    /**
     * Returned by getSettingsName below.
     */
    private static final String SETTINGS_NAME = "com.lorrafen.consent.CONSENT_SETTINGS";
    /**
     * Legacy keys. Migration v2 deletes the state and date, while the sent flag stays in use.
     */
    static final String KEY_CONSENT_STATE = "consent_state";
    static final String KEY_CONSENT_DATE = "consent_date";
    static final String KEY_CONSENT_SENT = "consent_sent";

    static final String KEY_GDPR_STATE = "gdpr_state";
    static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";
    static final String KEY_GDPR_PASSED = "gdpr_passed";

    static final String KEY_GDPR_STATE_FIXED = "gdpr_state_fixed";
    static final String KEY_LIMIT_AD_TRACKING_FIXED = "limit_ad_tracking_fixed";
    static final String KEY_UPDATE_LOCK = "update_lock";
    static final String KEY_GDPR_DETECTION = "gdpr_detection";

    static final String KEY_CONSENT_ADS_VISIBLE = "consent_ads_visible";

    static final String KEY_LOCAL_PRIVACY_POLICY_REV = "l_pp_rev";
    static final String KEY_SERVER_PRIVACY_POLICY_REV = "s_pp_rev";
    static final String KEY_LOCAL_TERMS_REV = "l_terms_rev";
    static final String KEY_SERVER_TERMS_REV = "s_terms_rev";

    static final String KEY_CONSENT_EASY_STATE = "consent_easy_state";
    static final String KEY_CONSENT_ADS_STATE = "consent_ads_state";
    static final String KEY_CONSENT_EASY_DATE = "consent_easy_date";
    static final String KEY_CONSENT_ADS_DATE = "consent_ads_date";
    static final String KEY_CONSENT_IAB_STRING = "consent_iab_string";

    ConsentSettings(@NonNull Context context) {
        super(context);
        // Runs before the constructor returns, and it reads and writes preferences through this
        // same instance's getters.
        ConsentMigration.migrate(context, this);
    }

    @NonNull
    com.f2prateek.rx.preferences2.Preference<Integer> getIntegerPreference(@NonNull String key, @NonNull Integer defaultValue) {
        return mRxPref.getInteger(key, defaultValue);
    }

    @NonNull
    com.f2prateek.rx.preferences2.Preference<Long> getLongPreference(@NonNull String key) {
        return mRxPref.getLong(key);
    }

    @NonNull
    com.f2prateek.rx.preferences2.Preference<Boolean> getBooleanPreference(@NonNull String key, boolean defaultValue) {
        return mRxPref.getBoolean(key, defaultValue);
    }

    @NonNull
    com.f2prateek.rx.preferences2.Preference<Boolean> getBooleanPreference(@NonNull String key) {
        return mRxPref.getBoolean(key);
    }

    @NonNull
    com.f2prateek.rx.preferences2.Preference<String> getStringPreference(@NonNull String key) {
        return mRxPref.getString(key);
    }

    @NonNull
    @Override
    protected String getSettingsName() {
        return SETTINGS_NAME;
    }
}
