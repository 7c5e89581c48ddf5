/*
 * Accepts impression data and adds its revenue.
 */
package com.lorrafen.ads.analytics.revenue;

import com.mopub.network.ImpressionData;

public interface AdRevenueConsumer {

    void addRevenue(ImpressionData data);

}
