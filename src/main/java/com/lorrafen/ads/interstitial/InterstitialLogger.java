/*
 * Abstract base for network-specific interstitial loggers. It keeps the context and the
 * interstitial being logged, and fixes the ad type name reported to BaseAdsLogger to the
 * interstitial type. Creative details and impression logging are left to each subclass.
 */
package com.lorrafen.ads.interstitial;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.analytics.BaseAdsLogger;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;

/**
 * Template for implementing logging non-state interstitial events for various SDKs.
 */
public abstract class InterstitialLogger<T extends Interstitial> extends BaseAdsLogger {
    protected final Context mContext;
    protected final T mInterstitial;

    protected InterstitialLogger(@NonNull Context context, @NonNull Analytics analytics, @NonNull T interstitial) {
        super(analytics);

        mContext = context;
        mInterstitial = interstitial;
    }

    @Override
    @NonNull
    protected final String getAdTypeName() {
        // This method is final, so no subclass can report a different ad type.
        return AdType.INTERSTITIAL.name;
    }

    @NonNull
    public abstract Event getCreativeInfo();

    public abstract void logImpression();
}
