/*
 * Immutable value object: all three fields are fixed in the constructor and only read back.
 */
package com.lorrafen.consent.model;

/**
 * IAB consent state handed to the ad networks: whether ads may be personalized, whether GDPR
 * applies, and the IAB consent string.
 */
public class ConsentIAB {

    private final boolean personalized;
    private final boolean applies;
    /**
     * The constructor accepts any String here without checking it, null or empty included.
     */
    private final String consentString;

    public ConsentIAB(boolean personalized, boolean applies, String consentString) {
        this.personalized = personalized;
        this.applies = applies;
        this.consentString = consentString;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public boolean isApplies() {
        return applies;
    }

    public String getConsentString() {
        return consentString;
    }
}
