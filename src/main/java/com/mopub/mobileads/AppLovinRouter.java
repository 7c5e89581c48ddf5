/*
 * Forwards one combined consent decision to AppLovin. init wires three consent streams into a
 * boolean and pushes each new value to AppLovinPrivacySettings, subscribing on the io scheduler.
 * extractCreativeId separately records a creative id into an extras map.
 */
package com.mopub.mobileads;

import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.lorrafen.PublicApi;
import com.lorrafen.consent.Consent;
import com.lorrafen.lifecycle.Lifecycle;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public class AppLovinRouter {

    private static AtomicBoolean sInitialized = new AtomicBoolean(false);

    @PublicApi
    public static void init() {
        // getAndSet checks and sets in one atomic step, so repeated or concurrent calls return
        // early and only the first call subscribes.
        if (sInitialized.getAndSet(true)) {
            return;
        }

        Consent consentInstance = Consent.getInstance();
        // combineLatest emits only once all three streams have emitted. For example,
        // limitAdTracking false, gdprApplies 1 and consent 0 give false (revoke). gdprApplies -1
        // gives true whatever consent is, and limitAdTracking true always gives false.
        Observable
                .combineLatest(consentInstance.getGDPRAppliesObservable(), consentInstance.getConsentAdsObservable(), consentInstance.getLimitAdTrackingObservable(),
                        (gdprApplies, consent, limitAdTracking) -> !limitAdTracking
                                && ((gdprApplies == 1 && consent == 1) || gdprApplies == -1))
                .doOnNext(consent -> {
                    Log.i("EBAds", String.format("[SDK] Sending bool consent to AppLovin: %s", consent ? "grant" : "revoke"));
                    AppLovinPrivacySettings.setHasUserConsent(consent, Lifecycle.getInstance().getApplicationTracker().getApplication());
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    static void extractCreativeId(long creativeId, Map<String, String> extras) {
        // A null map is skipped without error.
        if (extras != null) {
            extras.put("nwkCreativeId", String.valueOf(creativeId));
        }
    }

}
