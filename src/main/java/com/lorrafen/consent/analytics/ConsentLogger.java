/*
 * Turns consent-flow steps into analytics events sent to the shared Analytics consumer. Every
 * event built through create carries lat and applies as 0 or 1, and many also add a consent state
 * as accepted, rejected or unknown. Preferences are read on every call rather than cached, so each
 * event reflects storage at the moment it is logged.
 */
package com.lorrafen.consent.analytics;

import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.AnalyticsEventConsumer;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;
import com.f2prateek.rx.preferences2.Preference;

public class ConsentLogger {

    private final Preference<Integer> mConsentEasyStatePref;
    private final Preference<Integer> mConsentAdsStatePref;
    private final Preference<Boolean> mLimitAdTracking;
    private final Preference<Integer> mGdprStatePref;
    private final Preference<String> mGdprDetectionPref;
    /**
     * Taken once from Analytics.getInstance when the logger is constructed.
     */
    private final AnalyticsEventConsumer mAnalytics = Analytics.getInstance();

    public ConsentLogger(Preference<Integer> consentEasyPref,
                         Preference<Integer> consentAdsState,
                         Preference<Boolean> limitAdTrackingPref,
                         Preference<Integer> gdprStatePref,
                         Preference<String> gdprDetectionPref) {
        this.mConsentEasyStatePref = consentEasyPref;
        this.mConsentAdsStatePref = consentAdsState;
        this.mLimitAdTracking = limitAdTrackingPref;
        this.mGdprStatePref = gdprStatePref;
        this.mGdprDetectionPref = gdprDetectionPref;

    }

    /**
     * Consent-sent and applies-changed events carry the same parameters: both consent states and
     * the stored region detection string, on top of the lat and applies pair from create.
     */
    public void logConsentSent() {
        create(AdEvent.gdpr_consent_sent)
                .set(EventParam.consent_easy_state, consentStateToString(mConsentEasyStatePref.get()))
                .set(EventParam.consent_ads_state, consentStateToString(mConsentAdsStatePref.get()))
                .set(EventParam.region_detection, mGdprDetectionPref.get()).build().send(mAnalytics);
    }

    public void logAppliesChanged() {
        create(AdEvent.gdpr_applies_changed)
                .set(EventParam.consent_easy_state, consentStateToString(mConsentEasyStatePref.get()))
                .set(EventParam.consent_ads_state, consentStateToString(mConsentAdsStatePref.get()))
                .set(EventParam.region_detection, mGdprDetectionPref.get()).build().send(mAnalytics);

    }

    public void logTermsImpression() {
        create(AdEvent.gdpr_terms_impression).build().send(mAnalytics);

    }

    public void logTermsOptionsImpression() {
        create(AdEvent.gdpr_terms_options_impression).build().send(mAnalytics);
    }

    /**
     * Both terms pages map to screen terms, and the ads pages map to ads_1, ads_2 and ads_3. An
     * unknown id logs an error, but the event is still sent without a screen parameter.
     */
    public void logLinkClick(String link, String page) {
        Event.Builder builder = create(AdEvent
                .gdpr_link_click)
                .set(EventParam.link, link);
        switch (page) {
            case "CONSENT_PAGE_EASY":
                builder.set(EventParam.screen, "terms");
                break;
            case "CONSENT_PAGE_EASY_OPTIONS":
                builder.set(EventParam.screen, "terms");
                break;
            case "CONSENT_PAGE_ADS":
                builder.set(EventParam.screen, "ads_1");
                break;
            case "CONSENT_PAGE_ADS_OPTIONS":
                builder.set(EventParam.screen, "ads_2");
                break;
            case "CONSENT_PAGE_ADS_PREFERENCES":
                builder.set(EventParam.screen, "ads_3");
                break;
            default:
                ConsentLog.e("Unknown Consent Page ", page);
        }

        builder.build().send(mAnalytics);
    }

    public void logTermsAccepted() {
        create(AdEvent.gdpr_terms_accepted).build().send(mAnalytics);
    }

    public void logAds1Impression() {
        create(AdEvent.gdpr_ads_1_impression).build().send(mAnalytics);

    }

    public void logAds2Impression() {
        create(AdEvent.gdpr_ads_2_impression).build().send(mAnalytics);
    }

    public void logAds3Impression() {
        create(AdEvent.gdpr_ads_3_impression).build().send(mAnalytics);
    }

    /**
     * option_state is 1 for opt-out and 0 otherwise; consent_ads_state is whatever the preference
     * holds when this runs.
     */
    public void logSave(boolean optOut) {
        create(AdEvent.gdpr_save).set(EventParam.consent_ads_state, consentStateToString(mConsentAdsStatePref.get()))
                .set(EventParam.option_state, optOut ? 1 : 0).build().send(mAnalytics);

    }

    public void logAdsAccepted() {
        create(AdEvent.gdpr_ads_accepted).build().send(mAnalytics);

    }

    public void logScreensClosed(int pages) {
        create(AdEvent.gdpr_screens_closed).set(EventParam.pages, pages)
                .set(EventParam.consent_ads_state, consentStateToString(mConsentAdsStatePref.get())).build().send(mAnalytics);
    }

    /**
     * Takes a caller-built event, so it adds lat, applies and the ads state itself before sending,
     * since create is not used.
     */
    public void logSettingsEvent(Event.Builder builder) {
        builder.set(EventParam.lat, getLimitAdTrackingValue())
                .set(EventParam.applies, getGDPRStateValue())
                .set(EventParam.consent_ads_state, consentStateToString(mConsentAdsStatePref.get()))
                .build().send(mAnalytics);

    }

    /**
     * The event name is String.valueOf of the argument, so an AdEvent gives its constant name, for
     * example gdpr_save, and a String passes through unchanged.
     */
    private Event.Builder create(Object consentEvent) {
        return new Event.Builder(String.valueOf(consentEvent))
                .set(EventParam.lat, getLimitAdTrackingValue())
                .set(EventParam.applies, getGDPRStateValue());
    }

    /**
     * Sends an event by raw name with the default lat and applies pair plus the ads consent state.
     */
    public void logEventWithDefaultParams(String eventName) {
        create(eventName).set(EventParam.consent_ads_state, consentStateToString(mConsentAdsStatePref.get())).build()
                .send(mAnalytics);
    }

    /**
     * Gives 1 only when the stored state is GDPRState.APPLIES; any other value gives 0.
     */
    private int getGDPRStateValue() {
        return mGdprStatePref.get() == GDPRState.APPLIES ? 1 : 0;
    }

    private int getLimitAdTrackingValue() {
        return mLimitAdTracking.get() ? 1 : 0;
    }

    /**
     * Any value other than ACCEPTED or REJECTED, including UNKNOWN, maps to unknown.
     */
    private String consentStateToString(int state) {
        switch (state) {
            case ConsentState.ACCEPTED:
                return "accepted";
            case ConsentState.REJECTED:
                return "rejected";
            default:
                return "unknown";
        }
    }
}
