/*
 * Sets the GDPR-applies flag on the manager's PersonalInfoData, persists it with writeToDisk, then
 * logs the new value at info level.
 */
package com.mopub.common.privacy;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;

public final class MoPubConsentRouter {

    public static void setGdprApplies(final PersonalInfoManager manager, final boolean gdprApplies) {
        final PersonalInfoData personalInfoData = manager.getPersonalInfoData();
        personalInfoData.setGdprApplies(gdprApplies);
        // The flag is written to disk straight away.
        personalInfoData.writeToDisk();

        AdLog.i(LogTag.SDK, "Writing setGdprApplies to MoPub: applies=" + gdprApplies);
    }
}
