/*
 * Exposes the policy and terms revisions from the consent JSON as raw strings. toString prints
 * both values, showing null for a missing one.
 */
package com.lorrafen.consent.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model. The revisions are bound to the JSON keys "pp_rev" and "t_rev", the same keys the
 * consent upload sends, and stay null when absent.
 */
public class ConsentEasy {

    /**
     * Gson fills these fields by reflection, which is why they have no setters and are not final.
     */
    @SerializedName("pp_rev")
    private String policyVersion;

    @SerializedName("t_rev")
    private String termsVersion;

    public String getPolicyVersion() {
        return policyVersion;
    }

    public String getTermsVersion() {
        return termsVersion;
    }

    @Override
    public String toString() {
        return "ConsentEasy{" +
                "policyVersion='" + policyVersion + '\'' +
                ", termsVersion='" + termsVersion + '\'' +
                '}';
    }
}
