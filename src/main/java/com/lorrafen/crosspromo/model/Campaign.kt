package com.lorrafen.crosspromo.model

import android.os.Parcelable

/**
 * Parcelable so it can travel in a Bundle; only impressionUrl may be null.
 */
interface Campaign : Parcelable {

    val id: String

    val appPackageName: String

    val count: Int

    val start: Int

    val interval: Int

    val clickUrl: String

    val impressionUrl: String?

    /**
     * Indicates if campaign is for Rewarded Placement.
     */
    val isRewarded: Boolean

}
