/*
 * Gives a stream of impression data that carries ad revenue.
 */
package com.lorrafen.ads.analytics.revenue;

import com.mopub.network.ImpressionData;

import io.reactivex.Observable;

public interface AdRevenueProvider {

    Observable<ImpressionData> getRevenueObservable();

}
