/*
 * Parameter keys that ConsentLogger attaches to consent analytics events.
 */
package com.lorrafen.consent.analytics;

public enum EventParam {

    consent_easy_state, consent_ads_state, lat, applies, region_detection,
    link, pages, option_state, screen
}
