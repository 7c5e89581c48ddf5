package com.lorrafen.crosspromo

import android.app.Activity
import io.reactivex.Observable

internal interface CrossPromoPublicApi {

    /**
     * Subscribe on not rewarded CrossPromo.
     */
    fun asStateObservable(): Observable<Int>

    /**
     * Subscribe on rewarded CrossPromo.
     */
    fun asRewardedStateObservable(): Observable<Int>

    /**
     * Asks only the provider manager. Network and foreground checks happen in show, so show can
     * still return false.
     */
    fun isRewardedReadyToShow(): Boolean

    /**
     * Show CrossPromo
     *
     * @param activity Done via show/showRewarded in CrossPromo
     */
    fun show(activity: Activity, isRewarded: Boolean): Boolean

}
