// Stand-in for the MoPub SDK's PersonalInfoData (not served): whether GDPR applies and the consent
// status, kept in shared preferences.
package com.mopub.common.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps only GDPR applicability and consent status, while MoPub's own class keeps many more
 * consent fields, such as vendor list and privacy policy versions.
 */
class PersonalInfoData {

    private static final String PREFERENCES = "com.mopub.privacy";
    private static final String KEY_GDPR_APPLIES = "gdpr_applies";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private final SharedPreferences mPreferences;
    private Boolean mGdprApplies;
    private ConsentStatus mConsentStatus;

    PersonalInfoData(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mGdprApplies = mPreferences.contains(KEY_GDPR_APPLIES) ? mPreferences.getBoolean(KEY_GDPR_APPLIES, false) : null;
        mConsentStatus = ConsentStatus.valueOf(mPreferences.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    /**
     * Null while unknown.
     */
    synchronized Boolean getGdprApplies() {
        return mGdprApplies;
    }

    synchronized void setGdprApplies(boolean gdprApplies) {
        mGdprApplies = gdprApplies;
    }

    synchronized ConsentStatus getConsentStatus() {
        return mConsentStatus;
    }

    synchronized void setConsentStatus(ConsentStatus consentStatus) {
        mConsentStatus = consentStatus;
    }

    synchronized void writeToDisk() {
        System.out.println("MoPub: writing personal info data: gdprApplies=" + mGdprApplies + ", consentStatus=" + mConsentStatus);
        final SharedPreferences.Editor editor = mPreferences.edit();
        if (mGdprApplies == null) {
            editor.remove(KEY_GDPR_APPLIES);
        } else {
            editor.putBoolean(KEY_GDPR_APPLIES, mGdprApplies);
        }
        editor.putString(KEY_CONSENT_STATUS, mConsentStatus.name()).apply();
    }
}
