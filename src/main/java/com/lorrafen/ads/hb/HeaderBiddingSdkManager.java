/*
 * Base class for per-SDK bid managers. It keeps at most one timestamped bid per ad type, hands
 * each bid out once, and refills through the subclass's request either on a miss or after the
 * cache's change stream settles. Subclasses call onInitialized once their SDK is ready, so that
 * the refill subscription exists, and call addToCache when bids arrive.
 */
package com.lorrafen.ads.hb;

import android.content.Context;
import android.os.SystemClock;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.TimestampWrapper;
import com.lorrafen.ads.utils.ObservableHashMap;
import com.lorrafen.extensions.AppExtKt;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

public abstract class HeaderBiddingSdkManager<T> implements HeaderBiddingSdk<T> {

    //Set expiration time 10 minutes
    private static final int EXPIRATION_TIME_MILLISECONDS = 10 * 60 * 1000;

    protected final boolean mDebug;
    protected Context mContext;
    protected final CompositeDisposable mDisposable;

    /**
     * Keyed by ad type, so a new bid for a type replaces the old one; entries leave only through
     * getBid or disposeAll.
     */
    private ObservableHashMap<AdType, TimestampWrapper<T>> mBidCache;

    public HeaderBiddingSdkManager(Context context) {
        mContext = context;
        mDebug = AppExtKt.getDebug(mContext);

        mBidCache = new ObservableHashMap<>();
        mDisposable = new CompositeDisposable();
    }

    public String getSdkName() {
        return "";
    }

    protected abstract void initialize();

    protected abstract void fillUpBidCache();

    /**
     * Clearing first drops any earlier subscription, along with anything subclasses added to
     * mDisposable, so repeated calls keep a single listener. A burst of cache changes that stays
     * quiet for one second triggers fillUpBidCache one second after that.
     */
    protected void onInitialized() {
        AdLog.v(LogTag.SDK, "%s HB. reset bid cache observable", getSdkName());
        mDisposable.clear();
        //Make sure we filled up the cache with items
        mDisposable.add(mBidCache
                .asMapChangeObsevable()
                .debounce(1, TimeUnit.SECONDS)
                .doOnNext(observableMap -> {
                    AdLog.v(LogTag.SDK, "%s HB. Cache has changed", getSdkName());
                })
                .delay(1, TimeUnit.SECONDS)
                .doOnNext(observableMap -> {
                    fillUpBidCache();
                })
                .doOnError(throwable -> {
                    AdLog.e(LogTag.SDK, String.format("%s B. Error on MapChange observable", getSdkName()), throwable);
                })
                .subscribe());
    }

    /**
     * Removing the entry means each bid is served at most once. A miss starts a refill and returns
     * null. A hit older than 600000 ms also returns null: for example, a bid created at 1,000,000
     * and read at 1,700,000 ms.
     */
    public T getBid(AdType adType) {
        TimestampWrapper<T> timestampWrapper = mBidCache.remove(adType);

        if (timestampWrapper == null) {
            fillUpBidCache();
            return null;
        } else if (SystemClock.elapsedRealtime() - timestampWrapper.getCreatedTimestamp() < EXPIRATION_TIME_MILLISECONDS) {
            return timestampWrapper.get();
        }
        return null;
    }


    protected void addToCache(AdType type, T bid) {
        AdLog.d(LogTag.SDK, "%s HB. New %s bid in cache: %s", getSdkName(), type, bid);
        mBidCache.put(type, new TimestampWrapper<>(bid));
    }

    protected void disposeAll() {
        mDisposable.clear();
        mBidCache.clear();
    }

    /**
     * A type counts as filled while any entry for it exists, even an expired one, until getBid
     * removes it.
     */
    protected boolean isNeedToFillUpCache(AdType adType) {
        if (mBidCache.containsKey(adType)) {
            AdLog.v(LogTag.SDK, "%s HB. %s bid cache is full", getSdkName(), adType);
            return false;
        }
        return true;
    }
}
