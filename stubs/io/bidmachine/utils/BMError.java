// Stand-in for the BidMachine SDK's BMError (not served): why a request failed.
package io.bidmachine.utils;

public class BMError {

    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
