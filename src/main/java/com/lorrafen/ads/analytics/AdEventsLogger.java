/*
 * Contract for recording one ad unit's requests, loads, impressions with their data, needs, clicks
 * and failures.
 */
package com.lorrafen.ads.analytics;

import com.mopub.network.ImpressionData;

public interface AdEventsLogger {

    void logRequest();

    void logLoaded();

    void logImpression(ImpressionData data);

    void logNeeded();

    void logNeededCached();

    void logClicked();

    void logFailed(String errorCode);

}
