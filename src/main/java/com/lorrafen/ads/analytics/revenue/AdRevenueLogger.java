/*
 * Adds up publisher ad revenue in persistent preferences and reports the total at most once a day.
 * addRevenue adds each USD impression's revenue to a stored double. logRevenue checks that a day
 * has passed since the stored date. It then takes the total, clears it, resets the date and sends
 * the amount as an ads_value event and as a purchase through AppEventsLogger. Both methods lock
 * the revenue preference, so adding and taking the total do not interleave.
 */
package com.lorrafen.ads.analytics.revenue;

import android.content.Context;

import com.lorrafen.ads.analytics.SdkEvent;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.f2prateek.rx.preferences2.Preference;
import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.facebook.appevents.AppEventsLogger;
import com.mopub.network.ImpressionData;

import java.math.BigDecimal;
import java.util.Currency;

public class AdRevenueLogger implements AdRevenueConsumer {

    private static final String CURRENCY_USD = "USD";

    private static final String PREF_DATE = "CmNu3h55SqVQz8JX";
    private static final String PREF_REVENUE = "p84bSwyXg8BsjqMX";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final Context mContext;
    private final Preference<Long> mDatePref;
    private final Preference<Double> mRevenuePref;
    private final Analytics mAnalytics;

    public AdRevenueLogger(Context context, RxSharedPreferences prefs) {
        mContext = context;
        mDatePref = prefs.getLong(PREF_DATE, 0L);
        // The date is stored on first creation only, so the first report waits a full day after
        // install.
        if (!mDatePref.isSet()) {
            mDatePref.set(now());
        }
        mRevenuePref = prefs.getObject(PREF_REVENUE, 0d, new DoubleConverter());
        mAnalytics = Analytics.getInstance();
    }

    @Override
    public void addRevenue(ImpressionData impressionData) {
        if (impressionData == null) {
            return;
        }
        // Impressions without a currency, or in any currency other than USD, are skipped, so only
        // USD amounts are summed.
        if (!CURRENCY_USD.equalsIgnoreCase(impressionData.getCurrency())) {
            return;
        }

        final Double publisherRevenue = impressionData.getPublisherRevenue();
        if (publisherRevenue == null) {
            return;
        }

        // The read, add and write must run as one step. Otherwise two concurrent impressions could
        // each read the same total and one would be lost.
        synchronized (mRevenuePref) {
            mRevenuePref.set(mRevenuePref.get() + publisherRevenue);
        }
    }

    public void logRevenue() {
        // Math.abs also lets a clock moved back by more than a day count as elapsed.
        if (Math.abs(now() - mDatePref.get()) < DAY) {
            // too early to send
            return;
        }

        final double revenue;
        synchronized (mRevenuePref) {
            revenue = mRevenuePref.get();
            // Returning here, before the date reset, leaves the window open, so the next call
            // checks again without waiting another day.
            if (revenue == 0) {
                return;
            }
            // Deleting the preference makes later get() calls return the default of 0.
            mRevenuePref.delete();
        }
        mDatePref.set(now());

        // The same amount goes to the in-house analytics event and to the AppEventsLogger purchase
        // below.
        new Event.Builder(SdkEvent.ads_value.name()).set("currency", CURRENCY_USD)
                .set("value", revenue)
                .build()
                .send(mAnalytics);

        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(CURRENCY_USD));
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private static class DoubleConverter implements Preference.Converter<Double> {

        @Override
        public Double deserialize(String serialized) {
            return Double.parseDouble(serialized);
        }

        @Override
        public String serialize(Double value) {
            return Double.toString(value);
        }
    }
}
