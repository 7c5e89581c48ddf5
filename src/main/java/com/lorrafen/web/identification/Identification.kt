/*
 * Fetches three device identifiers (the Google advertising info, the Firebase instance id and the
 * Adjust id) as RxJava Singles and exposes them to callers. Each fetch is built once, wrapped in
 * cache() and subscribed in init, so the work starts on the io scheduler at construction and later
 * subscribers get the stored result switched to the main thread. The Completable helpers wait on
 * these shared Singles in different combinations. The single instance is created and reached
 * through the companion object.
 */
package com.lorrafen.web.identification

import android.app.Application
import android.content.Context
import android.text.TextUtils
import androidx.core.util.Pair
import com.adjust.sdk.Adjust
import com.lorrafen.rx.RetryWithRule
import com.lorrafen.utils.ModuleHolder
import com.lorrafen.web.log.WebLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * Both arrays are passed to RetryWithRule in the retryWhen step of a fetch; its willScheduleRetry
 * hook logs each seconds value it receives.
 */
val RETRY_RULES = intArrayOf(5, 15, 30, 300)
/**
 * Used only for the Adjust id, which starts with shorter delays than RETRY_RULES.
 */
val RETRY_RULES_URGENT = intArrayOf(2, 2, 2, 5, 7, 15, 60)

/**
 * Identification API.
 * Google ad id, firebase instance id and adjust id.
 */
class Identification private constructor(context: Context) : IdentificationApi {
    // Declared before the Singles so that context is already set when init subscribes them and the
    // Google Play services check reads it.
    private val context: Application = context.applicationContext as Application
    // cache() runs the upstream only once and replays its success, or its final error after
    // retries, to every later subscriber.
    private val adjustIdSingle: Single<String> = createAdjustIdSingle().cache()
    private val adInfoSingle: Single<AdvertisingIdClient.Info> = createAdInfoSingle().cache()
    private val firebaseInstanceIdSingle: Single<String> = createFirebaseInstanceIdSingle().cache()

    override val adInfo: Single<AdvertisingIdClient.Info>
        get() = adInfoSingle.observeOn(AndroidSchedulers.mainThread())

    // A new uncached Single is built on each access, and it has no observeOn, so the result
    // arrives off the main thread.
    override val adInfoActual: Single<AdvertisingIdClient.Info>
        get() = createAdInfoSingle()

    // Shares the cached info and maps it to its id, so this does not fetch again.
    override val googleAdId: Single<String>
        get() = adInfoSingle.map { it.id }.observeOn(AndroidSchedulers.mainThread())

    override val firebaseInstanceId: Single<String>
        get() = firebaseInstanceIdSingle.observeOn(AndroidSchedulers.mainThread())

    override val adjustId: Single<String>
        get() = adjustIdSingle.observeOn(AndroidSchedulers.mainThread())

    init {
        //Initialize async
        adjustIdSingle.subscribe()
        // Subscribing here without handlers starts all three fetches at construction; any terminal
        // error is still logged by doOnError.
        adInfoSingle.subscribe()
        firebaseInstanceIdSingle.subscribe()
    }

    /**
     * Merge google ad id and firebase instance id.
     */
    override fun asIdentificationCompletable(): Completable {
        // Completes as soon as either id succeeds. Disposing the other source after take(1) does
        // not stop its cached fetch, and an error from either source before then fails the
        // Completable.
        return Single.merge<Any>(googleAdId, firebaseInstanceId)
                .take(1)
                .ignoreElements()
    }

    /**
     * Zip google ad id and firebase instance id.
     */
    override fun asIdentificationMainCompletable(): Completable {
        // Completes only when both ids succeed, and fails if either one fails. The Pair is
        // discarded by ignoreElement.
        return Single.zip<String, String, Pair<String, String>>(
                googleAdId,
                firebaseInstanceId,
                BiFunction { googleAdId, instanceId ->
                    return@BiFunction Pair(googleAdId, instanceId)
                })
                .ignoreElement()
    }

    /**
     * Zip google ad id, firebase instance id and adjust id.
     */
    override fun asIdentificationFullCompletable(): Completable {
        // Waits for all three ids. The "" result is dropped by ignoreElement.
        return Single.zip<String, String, String, String>(
                googleAdId,
                firebaseInstanceId,
                adjustId,
                Function3 { _: String, _: String, _: String -> "" })
                .ignoreElement()
    }

    /**
     * Create google ad info single.
     */
    private fun createAdInfoSingle(): Single<AdvertisingIdClient.Info> {
        return Single.create<AdvertisingIdClient.Info> { emitter ->
            val resultCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
            // When Play services are unavailable the Single errors at once, and retryWhen then
            // decides whether to retry.
            if (resultCode != ConnectionResult.SUCCESS) {
                emitter.onError(IllegalStateException("Google Play services error: ${GoogleApiAvailabilityLight.getInstance().getErrorString(resultCode)}"))
                return@create
            }

            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // Emitted before logging, so subscribers get the result even if the log call
                // fails.
                emitter.onSuccess(adInfo)
                WebLog.v("Identification. GoogleAdId: $adInfo")
            } catch (ioException: IOException) {
                emitter.onError(ioException)
            } catch (connectionException: GooglePlayServicesRepairableException) {
                emitter.onError(connectionException)
            } catch (connectionException: GooglePlayServicesNotAvailableException) {
                emitter.onError(connectionException)
            }
        }.subscribeOn(Schedulers.io())
                .retryWhen(object : RetryWithRule(RETRY_RULES) {
                    override fun willScheduleRetry(seconds: Int) {
                        WebLog.d("Identification. GoogleAdId will retry in ${seconds}(s)")
                    }
                })
                .doOnError { e -> WebLog.e("Identification. Error on GoogleAd fetch", e) }
    }

    /**
     * Create firebase instance id single.
     */
    private fun createFirebaseInstanceIdSingle(): Single<String> {
        return Single.create<String> { emitter ->
            try {
                val id = FirebaseInstanceId.getInstance().id
                emitter.onSuccess(id)
                WebLog.v("Identification. FirebaseInstanceId: $id")
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }.subscribeOn(Schedulers.io())
                .retryWhen(object : RetryWithRule(RETRY_RULES) {
                    override fun willScheduleRetry(seconds: Int) {
                        WebLog.d("Identification. FirebaseInstanceId will retry in ${seconds}(s)")
                    }
                })
                .doOnError { e -> WebLog.e("Identification. Error on FirebaseInstanceId fetch", e) }
    }

    /**
     * Create adjust id single.
     */
    private fun createAdjustIdSingle(): Single<String> {
        return Single.create<String> { emitter ->
            if (Adjust.isEnabled() && !TextUtils.isEmpty(Adjust.getAdid())) {
                val adjustId = Adjust.getAdid()
                WebLog.v("Identification. AdjustId: $adjustId")
                emitter.onSuccess(adjustId)
            } else {
                emitter.onError(Throwable("AdjustId not ready"))
            }
        }.subscribeOn(Schedulers.io())
                .retryWhen(object : RetryWithRule(RETRY_RULES_URGENT) {
                    override fun willScheduleRetry(seconds: Int) {
                        WebLog.d("Identification. AdjustId will retry in ${seconds}(s)")
                    }
                })
                .doOnError { e -> WebLog.e("Identification. Error on AdjustId fetch", e) }
    }

    // The constructor reference is handed to ModuleHolder, which is the only way this class is
    // built, because the constructor is private.
    companion object : ModuleHolder<Identification, Context>(::Identification) {
        @JvmStatic
        override fun init(arg: Context): Identification {
            return super.init(arg)
        }

        @JvmStatic
        override fun getInstance(): Identification {
            return super.getInstance()
        }
    }
}
