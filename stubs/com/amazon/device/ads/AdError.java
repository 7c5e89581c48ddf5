// Stand-in for the Amazon Publisher Services SDK's AdError (not served): why a bid request failed.
package com.amazon.device.ads;

public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
