package com.lorrafen.ads.interstitial;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import io.reactivex.Observable;

public interface InterstitialController {

    /**
     * Enables Interstitial and starts caching
     */
    @MainThread
    void enableInterstitial();

    /**
     * Stops caching. In the shown implementation, already scheduled cache attempts are cancelled.
     */
    @MainThread
    void disableInterstitial();

    /**
     * Backed by a BehaviorSubject in the shown implementation, so it emits the current flag on
     * subscription and then every change.
     */
    @MainThread
    Observable<Boolean> isInterstitialEnabled();

    /**
     * @return true if ad is cached and ready to play
     */
    @AnyThread
    boolean isInterstitialCached();

    /**
     * @param placement placement name
     * @return true if placement is enabled for interstitial
     * AND ad is cached and ready to show
     */
    @AnyThread
    boolean isInterstitialCached(@NonNull String placement);

    /**
     * Request to show an interstitial
     *
     * @param placement placement name that is used to set show policy
     * @return true if an interstitial accepted the show request
     */
    @MainThread
    boolean showInterstitial(@NonNull String placement);

    /**
     * @return Observable of interstitial callbacks
     * @see InterstitialCallback
     */
    Observable<Integer> asInterstitialObservable();

}
