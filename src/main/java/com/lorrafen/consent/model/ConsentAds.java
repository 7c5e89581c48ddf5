/*
 * Holds the IAB consent string, which Gson maps to and from the JSON field iab_string; toString
 * shows the value for logging.
 */
package com.lorrafen.consent.model;

import com.google.gson.annotations.SerializedName;

public class ConsentAds {

    @SerializedName("iab_string")
    private String iabString;

    public String getIabString() {
        return iabString;
    }

    public void setIabString(final String iabString) {
        this.iabString = iabString;
    }

    @Override
    public String toString() {
        return "ConsentAds{" +
                "iabString='" + iabString + '\'' +
                '}';
    }
}
