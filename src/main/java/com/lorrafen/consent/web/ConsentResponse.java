/*
 * Holds the server's consent reply, parsed by Gson from the JSON keys consent_ads and
 * consent_easy. It exposes only the IAB string and the privacy policy and terms revisions. Both
 * parts start as new objects, so a reply that lacks either key leaves a default object rather than
 * null.
 */
package com.lorrafen.consent.web;

import com.lorrafen.consent.model.ConsentAds;
import com.lorrafen.consent.model.ConsentEasy;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ConsentResponse {

    @SerializedName("consent_ads")
    private ConsentAds consentAds = new ConsentAds();

    @SerializedName("consent_easy")
    private ConsentEasy consentEasy = new ConsentEasy();

    /**
     * Gson uses this no-arg constructor, which applies the field initializers; code outside the
     * package gets instances through fromJson.
     */
    ConsentResponse() {}

    public String getIabString() {
        return consentAds.getIabString();
    }

    public String getPrivacyPolicyRev() {
        return consentEasy.getPolicyVersion();
    }

    public String getTermRev() {
        return consentEasy.getTermsVersion();
    }

    @Override
    public String toString() {
        return "ConsentResponse{ consentEasy=" + consentEasy + ", consentAds=" + consentAds + "}";
    }

    public static ConsentResponse fromJson(String json) {
        return new Gson().fromJson(json, ConsentResponse.class);
    }
}
