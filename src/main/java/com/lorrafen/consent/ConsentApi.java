/*
 * Declares the consent operations on an instance: streams for consent, GDPR, page states,
 * limit-ad-tracking and IAB data, the logger, recording page answers, hooking up UI controllers
 * and acquiring consent.
 */
package com.lorrafen.consent;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.analytics.ConsentLogger;
import com.lorrafen.consent.model.ConsentIAB;
import com.lorrafen.consent.ui.BaseUIController;

import io.reactivex.Observable;

public interface ConsentApi {
    Observable<Boolean> getConsentObservable();

    Observable<Integer> getGDPRAppliesObservable();

    Observable<Integer> getConsentEasyObservable();

    Observable<Integer> getConsentAdsObservable();

    Observable<Boolean> getLimitAdTrackingObservable();

    Observable<ConsentIAB> getIABConsentObservable();

    ConsentLogger getLogger();

    /**
     * Consent matches page against the literal names consent_easy and consent_ads, and other
     * values store nothing.
     */
    void setConsentState(String page, int choice);

    void setRemoteUIController(BaseUIController uiController);

    Observable<Boolean> acquireConsentAsObservable(FragmentActivity activity, boolean force);

    Observable<Boolean> acquireConsentAsObservable(FragmentActivity activity, BaseUIController uiController, boolean force);

    void useCustomUI();

    void sendEventWithConsentParams(String eventName);
}
