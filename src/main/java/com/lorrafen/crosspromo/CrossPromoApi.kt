package com.lorrafen.crosspromo

import android.app.Activity
import com.lorrafen.PublicApi
import io.reactivex.Observable

/**
 * Both observables emit CrossPromoCallback codes. Only the rewarded one ever emits REWARD, and
 * each stream carries events for its own kind of campaign only.
 */
@PublicApi
interface CrossPromoApi {

    /**
     * Check if rewarded campaign is ready to be shown.
     */
    fun isRewardedReadyToShow(): Boolean

    /**
     * Observe state events of not rewarded cross promo.
     */
    fun asCrossPromoObservable(): Observable<Int>

    /**
     * Observe state events of rewarded cross promo.
     */
    fun asCrossPromoRewardedObservable(): Observable<Int>

    /**
     * Try to show cross promo activity.
     *
     * @param activity app activity.
     *
     * @return true if request was successful, false otherwise.
     */
    fun show(activity: Activity): Boolean

    /**
     * Try to show rewarded cross promo activity.
     *
     * @param activity app activity.
     *
     * @return true if request was successful, false otherwise.
     */
    fun showRewarded(activity: Activity): Boolean

}
