/*
 * Upgrades stored consent data in two passes, and ConsentSettings runs them every time it is
 * built. v1 copies a separate legacy prefs file into the legacy keys of the consent settings, then
 * deletes that file. v2 turns those legacy keys into the easy and ads states and dates, resets
 * several flags, copies the IAB string from default prefs, and removes the legacy state and date.
 * Each pass checks a guard first: v1 looks for the file and v2 checks whether the legacy state key
 * is set. So once both have finished, later runs change nothing.
 */
package com.lorrafen.consent.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;
import com.f2prateek.rx.preferences2.Preference;

import java.io.File;

/**
 * Migration, for users that agreed with terms & privacy (used old model)
 * <p>
 * v1: from old user-terms settings
 * v2: update simple states to new model
 */
final class ConsentMigration {

    private static final String OLD_SETTINGS_NAME = "com.lorrafen.ads.TERMS_SETTINGS";

    private static final String KEY_TERMS_USER_RESPOND = "terms_user_respond";
    private static final String KEY_TERMS_RESPOND_DATE = "terms_respond_date";
    private static final String KEY_TERMS_RESPOND_SENT = "terms_respond_sent";
    private static final String KEY_GDPR_APPLIES = "gdpr_applies";

    /**
     * Legacy state codes stored under KEY_CONSENT_STATE; OLD_STATE_UNKNOWN also serves as its
     * default.
     */
    private static final int OLD_STATE_UNKNOWN = 100;
    private static final int OLD_STATE_CONSENT_BASIC = 101;
    private static final int OLD_STATE_CONSENT_FULL = 102;


    /**
     * v1 must run first, because the legacy keys it writes are what v2 reads.
     */
    static void migrate(@NonNull Context context, @NonNull ConsentSettings settings) {
        migrate_v1(context, settings);
        migrate_v2(context, settings);
    }

    private static void migrate_v1(@NonNull Context context, @NonNull ConsentSettings settings) {
        if (!isOldPrefExists(context)) {
            return;
        }
        final com.f2prateek.rx.preferences2.Preference<Integer> consentStatePref = settings.getIntegerPreference(ConsentSettings.KEY_CONSENT_STATE, OLD_STATE_UNKNOWN);
        final com.f2prateek.rx.preferences2.Preference<Long> consentDatePref = settings.getLongPreference(ConsentSettings.KEY_CONSENT_DATE);
        final com.f2prateek.rx.preferences2.Preference<Boolean> consentSentPref = settings.getBooleanPreference(ConsentSettings.KEY_CONSENT_SENT);

        final SharedPreferences oldSettings = context.getSharedPreferences(OLD_SETTINGS_NAME, Context.MODE_PRIVATE);
        // If the old user never responded, nothing is written. The file is still deleted, and v2
        // then finds the state unset and returns.
        if (oldSettings.getBoolean(KEY_TERMS_USER_RESPOND, false)) {
            consentDatePref.set(oldSettings.getLong(KEY_TERMS_RESPOND_DATE, 0));
            consentSentPref.set(oldSettings.getBoolean(KEY_TERMS_RESPOND_SENT, false));
            // The old gdpr_applies flag decides between the full and basic legacy state.
            if (oldSettings.getBoolean(KEY_GDPR_APPLIES, false)) {
                consentStatePref.set(OLD_STATE_CONSENT_FULL);
            } else {
                consentStatePref.set(OLD_STATE_CONSENT_BASIC);
            }
        }

        // The result of delete is not checked; while the file still exists, the next construction
        // runs v1 again.
        deleteOldPrefFile(context);
    }

    private static boolean isOldPrefExists(@NonNull Context context) {
        return new File(getOldSettingsFilename(context)).exists();
    }

    private static boolean deleteOldPrefFile(@NonNull Context context) {
        return new File(getOldSettingsFilename(context)).delete();
    }

    /**
     * getSharedPreferences(OLD_SETTINGS_NAME) keeps its data in a file of this name, with .xml
     * added, under shared_prefs.
     */
    private static String getOldSettingsFilename(@NonNull Context context) {
        // The app's data directory comes from Context, as it differs for secondary users and work
        // profiles.
        return context.getApplicationInfo().dataDir + "/shared_prefs/" + OLD_SETTINGS_NAME + ".xml";
    }

    private static void migrate_v2(@NonNull Context context, @NonNull ConsentSettings settings) {
        //old prefs that will be removed
        final com.f2prateek.rx.preferences2.Preference<Integer> consentState = settings.getIntegerPreference(ConsentSettings.KEY_CONSENT_STATE, OLD_STATE_UNKNOWN);
        // isSet checks whether the key is present, not what it holds. The delete at the end of
        // this method is what makes later runs return here.
        if (!consentState.isSet()) {
            //new shared prefs file or already migrated
            return;
        }
        final com.f2prateek.rx.preferences2.Preference<Long> consentDate = settings.getLongPreference(ConsentSettings.KEY_CONSENT_DATE);
        final com.f2prateek.rx.preferences2.Preference<Boolean> consentSent = settings.getBooleanPreference(ConsentSettings.KEY_CONSENT_SENT);

        //new prefs
        final com.f2prateek.rx.preferences2.Preference<Long> consentEasyDate = settings.getLongPreference(ConsentSettings.KEY_CONSENT_EASY_DATE);
        final com.f2prateek.rx.preferences2.Preference<Long> consentAdsDate = settings.getLongPreference(ConsentSettings.KEY_CONSENT_ADS_DATE);
        final com.f2prateek.rx.preferences2.Preference<Integer> consentEasyState = settings.getIntegerPreference(ConsentSettings.KEY_CONSENT_EASY_STATE, OLD_STATE_UNKNOWN);
        final com.f2prateek.rx.preferences2.Preference<Integer> consentAdsState = settings.getIntegerPreference(ConsentSettings.KEY_CONSENT_ADS_STATE, OLD_STATE_UNKNOWN);
        final com.f2prateek.rx.preferences2.Preference<String> consentIABString = settings.getStringPreference(ConsentSettings.KEY_CONSENT_IAB_STRING);
        final com.f2prateek.rx.preferences2.Preference<Boolean> gdprPassed = settings.getBooleanPreference(ConsentSettings.KEY_GDPR_PASSED, false);
        final com.f2prateek.rx.preferences2.Preference<Boolean> updateLock = settings.getBooleanPreference(ConsentSettings.KEY_UPDATE_LOCK, false);
        final com.f2prateek.rx.preferences2.Preference<Integer> gdprStateFixed = settings.getIntegerPreference(ConsentSettings.KEY_GDPR_STATE_FIXED, GDPRState.UNKNOWN);
        final com.f2prateek.rx.preferences2.Preference<Boolean> limitAdTrackingFixed = settings.getBooleanPreference(ConsentSettings.KEY_LIMIT_AD_TRACKING_FIXED);

        // For BASIC, only the easy consent is accepted. FULL also accepts ads consent, both dated
        // with the legacy consent date. Any other stored value writes no state at all.
        switch (consentState.get()) {
            case OLD_STATE_CONSENT_BASIC:
                consentEasyState.set(ConsentState.ACCEPTED);
                consentEasyDate.set(consentDate.get());
                break;
            case OLD_STATE_CONSENT_FULL:
                consentEasyState.set(ConsentState.ACCEPTED);
                consentEasyDate.set(consentDate.get());
                consentAdsState.set(ConsentState.ACCEPTED);
                consentAdsDate.set(consentDate.get());
                // For FULL, GDPR is fixed as applying and ad-tracking limits are fixed off.
                gdprStateFixed.set(GDPRState.APPLIES);
                limitAdTrackingFixed.set(false);
                break;
            case OLD_STATE_UNKNOWN:
                //This switch is here to act explicitly on all supported values of OLD_STATE
                break;
        }

        // Runs for every legacy state, unknown included: the sent flag is cleared, GDPR is marked
        // passed and the update lock is released.
        consentSent.set(false);
        gdprPassed.set(true);
        updateLock.set(false);
        // The IAB string comes from the app's default SharedPreferences, not from the consent
        // settings file.
        final String iabConsentString = PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_ConsentString", "");
        consentIABString.set(iabConsentString);

        //Removing old prefs
        consentState.delete();
        consentDate.delete();
    }
}
