/*
 * Mutable builder for the consent upload body. The setters fill the version fields, and the two
 * add methods put entries into maps that Gson writes as nested JSON objects. A version field that
 * was never set stays null, and a Gson instance without serializeNulls leaves it out.
 */
package com.lorrafen.consent.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Gson body of the consent upload: app and OS versions plus the "consent_easy" and "consent_ads"
 * objects, each a flat map of string parameters.
 */
public class ConsentData {

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("app_version_code")
    private String appCode;

    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("ads_version")
    private String adsVersion;

    /**
     * These are plain HashMaps, so adding a key again replaces its value. A map with no entries
     * serializes as {}.
     */
    @SerializedName("consent_easy")
    private final Map<String, String> consentEasy = new HashMap<>();

    @SerializedName("consent_ads")
    private final Map<String, String> consentAds = new HashMap<>();

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppCode(final String appCode) {
        this.appCode = appCode;
    }

    public void setOsVersion(final String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAdsVersion(final String adsVersion) {
        this.adsVersion = adsVersion;
    }

    public void addConsentEasyParam(final String key, final String value) {
        consentEasy.put(key, value);
    }

    public void addConsentAdsParam(final String key, final String value) {
        consentAds.put(key, value);
    }
}
