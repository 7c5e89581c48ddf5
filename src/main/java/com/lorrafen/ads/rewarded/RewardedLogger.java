/*
 * Base for rewarded-ad analytics loggers: it keeps the context and the rewarded ad being logged,
 * hands the analytics instance to the shared ads logger, and leaves creative info, impression and
 * finish logging to subclasses.
 */
package com.lorrafen.ads.rewarded;

import android.content.Context;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.analytics.BaseAdsLogger;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;

public abstract class RewardedLogger<T extends Rewarded> extends BaseAdsLogger {

    protected final Context mContext;
    protected final T mRewarded;

    protected RewardedLogger(Context context,
                             Analytics analytics,
                             T rewarded) {
        super(analytics);
        mContext = context;
        mRewarded = rewarded;
    }

    public abstract Event getCreativeInfo();

    public abstract void logImpression();

    public abstract void logFinished();

    /**
     * Final, so every subclass reports the rewarded ad type name.
     */
    @Override
    protected final String getAdTypeName() {
        return AdType.REWARDED.name;
    }
}
