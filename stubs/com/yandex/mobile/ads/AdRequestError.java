// Stand-in for the Yandex Mobile Ads SDK's AdRequestError (not served): why an ad failed to load
// (1 internal error, 2 invalid request, 3 network error, 4 no fill, 5 system error).
package com.yandex.mobile.ads;

public class AdRequestError {

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
