/*
 * Server actions, each carrying the value sent in the form's action field.
 */
package com.lorrafen.ads.purchase;

public enum HttpAction {
    POST_IN_APP("inapp");

    private final String mValue;

    HttpAction(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
