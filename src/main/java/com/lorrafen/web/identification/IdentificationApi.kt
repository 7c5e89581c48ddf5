package com.lorrafen.web.identification

import com.lorrafen.PublicApi
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Identification API.
 * Google ad id, firebase instance id and adjust id.
 */
@PublicApi
interface IdentificationApi {

    /*
     * Get AdvertisingIdClient.Info.
     * Cached. Completes on Main thread
     */
    val adInfo: Single<AdvertisingIdClient.Info>

    /*
     * Get AdvertisingIdClient.Info. Not cached!
     * Completes on working thread.
     */
    val adInfoActual: Single<AdvertisingIdClient.Info>

    /**
     * Google ad id.
     */
    val googleAdId: Single<String>

    /**
     * Firebase instance id.
     */
    val firebaseInstanceId: Single<String>

    /**
     * Adjust id.
     */
    val adjustId: Single<String>

    /**
     * Merge google ad id and firebase instance id.
     */
    fun asIdentificationCompletable(): Completable

    /**
     * zip google ad id and firebase instance id.
     */
    fun asIdentificationMainCompletable(): Completable

    /**
     * zip google ad id, firebase instance id and adjust id.
     */
    fun asIdentificationFullCompletable(): Completable
}
