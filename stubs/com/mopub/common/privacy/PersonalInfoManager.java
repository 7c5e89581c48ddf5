// Stand-in for the MoPub SDK's PersonalInfoManager (not served): keeps the consent state (granted,
// revoked, GDPR applies) on disk and tells its listeners of every status change.
package com.mopub.common.privacy;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersonalInfoManager {

    private final PersonalInfoData mPersonalInfoData;
    private final List<ConsentStatusChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public PersonalInfoManager(Context context) {
        mPersonalInfoData = new PersonalInfoData(context);
    }

    PersonalInfoData getPersonalInfoData() {
        return mPersonalInfoData;
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return mPersonalInfoData.getConsentStatus();
    }

    /**
     * True when GDPR is known not to apply, or when the user has explicitly consented.
     */
    public boolean canCollectPersonalInformation() {
        return Boolean.FALSE.equals(mPersonalInfoData.getGdprApplies())
                || mPersonalInfoData.getConsentStatus() == ConsentStatus.EXPLICIT_YES;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        mListeners.add(listener);
    }

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * EXPLICIT_YES is set at once, while MoPub does so only for a whitelisted publisher and
     * otherwise records POTENTIAL_WHITELIST.
     */
    public void grantConsent() {
        System.out.println("MoPub: grantConsent");
        changeConsentStatus(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent() {
        System.out.println("MoPub: revokeConsent");
        changeConsentStatus(ConsentStatus.EXPLICIT_NO);
    }

    /**
     * With no MoPub server here there is nothing to sync with: this prints the state a sync
     * would send.
     */
    public void requestSyncOverForce() {
        System.out.println("MoPub: requestSyncOverForce: gdprApplies=" + mPersonalInfoData.getGdprApplies()
                + ", consentStatus=" + getPersonalInfoConsentStatus()
                + ", canCollectPersonalInformation=" + canCollectPersonalInformation());
    }

    private void changeConsentStatus(ConsentStatus newStatus) {
        final ConsentStatus oldStatus;
        synchronized (mPersonalInfoData) {
            oldStatus = mPersonalInfoData.getConsentStatus();
            if (oldStatus == newStatus) {
                return;
            }
            mPersonalInfoData.setConsentStatus(newStatus);
            mPersonalInfoData.writeToDisk();
        }
        final boolean canCollect = canCollectPersonalInformation();
        // Listeners run on the calling thread here, while MoPub calls them on the main thread.
        for (ConsentStatusChangeListener listener : mListeners) {
            listener.onConsentStateChange(oldStatus, newStatus, canCollect);
        }
    }
}
