// Stand-in for the Facebook SDK's AppEventsLogger (not served): prints each app event it receives.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Only printed; the Facebook SDK batches and uploads events.
        System.out.println("AppEventsLogger logEvent " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        System.out.println("AppEventsLogger logPurchase " + purchaseAmount + " " + currency);
    }
}
