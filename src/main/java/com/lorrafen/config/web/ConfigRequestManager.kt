/*
 * Sends four kinds of requests to the config server and turns each into a Completable that reports
 * only success or failure. Each method builds base parameters for its action, runs the request on
 * the io scheduler, logs the result and then stores it, forwards it or drops it. Each method hands
 * errors to a RetryWithRule, which decides whether to resubscribe. Config responses feed Consent
 * and ConfigSettings, cross-promo responses are stored raw, and Firebase and AdId responses are
 * discarded.
 */
package com.lorrafen.config.web

import android.content.Context
import com.lorrafen.config.log.ConfigLog
import com.lorrafen.config.settings.ConfigSettings
import com.lorrafen.consent.Consent
import com.lorrafen.rx.RetryWithRule
import com.lorrafen.web.BaseRequestManager
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.identification.RETRY_RULES
import com.lorrafen.web.request.StringRequest
import com.lorrafen.web.utils.DeviceInfo
import com.lorrafen.web.utils.DeviceInfoSerializer
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

internal class ConfigRequestManager(
        context: Context,
        connectionManager: ConnectionManager,
        private val settings: ConfigSettings
) : BaseRequestManager(context, connectionManager) {

    /**
     * Built once and shared by every request this manager creates.
     */
    private val deviceInfoSerializer = DeviceInfoSerializer(DeviceInfo(context))

    //Send config request to server
    fun sendConfigRequest(): Completable {
        // subscribeOn acts on the subscription whatever its position in the chain, so isConnected
        // and prepareBaseRequestParams are also subscribed on the io scheduler.
        return isConnected
                .flatMap { prepareBaseRequestParams(ACTION_CONFIG) }
                .subscribeOn(Schedulers.io())
                .flatMap {
                    val configRequest = ConfigRequest(context, connectionManager.client, deviceInfoSerializer)
                    configRequest.exec(it)
                }
                .doOnSubscribe {
                    ConfigLog.v("ConfigRequest: send")
                }
                .doOnSuccess { response ->
                    ConfigLog.v("ConfigRequest: complete $response")
                }
                .doOnSuccess { response ->
                    if (response.hasGdprVersion) {
                        // Versions are forwarded only when hasGdprVersion is true, so a response
                        // carrying just one of the two versions leaves Consent untouched.
                        Consent.getInstance().setAvailableGdprVersions(response.privacyPolicyVersion, response.termsVersion)
                    }
                }
                .map { it.config }
                .doOnSuccess { JSONObject(it) } //Check if config is a valid json
                .doOnSuccess { settings.saveConfig(it) }
                .doOnError { e ->
                    ConfigLog.e("ConfigRequest: error", e)
                }
                .retryWhen(object : RetryWithRule() {
                    // Errors from any step above reach this retry path. That includes config text
                    // that JSONObject cannot parse, which throws before saveConfig runs, so
                    // invalid config is never saved.
                    override fun willScheduleRetry(seconds: Int) {
                        ConfigLog.d("ConfigRequest: Retry in $seconds(s)")
                    }
                })
                .ignoreElement()
    }

    //Send AdId request to server
    fun sendAdidRequest(): Completable {
        // Starts from a fixed action instead of isConnected, so this request is attempted without
        // that connectivity step.
        return Single.just(ACTION_ADID)
                .flatMap { prepareBaseRequestParams(it) }
                .subscribeOn(Schedulers.io())
                .flatMap {
                    val adidRequest = ConfigRequest(context, connectionManager.client, deviceInfoSerializer)
                    adidRequest.exec(it)
                }
                .doOnSubscribe {
                    ConfigLog.v("AdidRequest: send")
                }
                .doOnSuccess {
                    ConfigLog.v("AdidRequest: completed")
                }
                .doOnError {
                    ConfigLog.e("AdidRequest: error")
                }
                .retryWhen(object : RetryWithRule() {
                    override fun willScheduleRetry(seconds: Int) {
                        ConfigLog.d("AdidRequest: Retry in $seconds(s)")
                    }
                })
                .ignoreElement()
    }

    //Send CrossPromo config request to server
    fun sendCrossPromoConfigRequest(): Completable {
        return isConnected
                .flatMap { prepareBaseRequestParams(ACTION_CROSSPROMO_CONFIG) }
                .subscribeOn(Schedulers.io())
                .flatMap {
                    // StringRequest is used instead of ConfigRequest, so saveCrossPromoConfig
                    // stores the response string exactly as received.
                    val crossPromoConfigRequest = StringRequest(context, connectionManager.client, deviceInfoSerializer)
                    crossPromoConfigRequest.exec(it)
                }
                .doOnSuccess {
                    ConfigLog.v("CrossPromoConfigRequest: complete $it")
                    // An exception thrown while saving becomes an error of the chain and goes
                    // through the retry below.
                    settings.saveCrossPromoConfig(it)
                }
                .doOnError {
                    ConfigLog.e("CrossPromoConfigRequest: error")
                }
                .retryWhen(object : RetryWithRule() {
                    override fun willScheduleRetry(seconds: Int) {
                        ConfigLog.d("CrossPromoConfigRequest: Retry in $seconds(s)")
                    }
                })
                .ignoreElement()
    }

    fun sendFirebaseConfig(firebaseConfigJson: String): Completable {
        return isConnected
                .flatMap { prepareBaseRequestParams(ACTION_FIREBASE_CONFIG) }
                .map {
                    // Adds the caller's JSON string, unchecked, under PARAM_FIREBASE_CONFIG on top
                    // of the base parameters.
                    it + (PARAM_FIREBASE_CONFIG to firebaseConfigJson)
                }
                .subscribeOn(Schedulers.io())
                .flatMap {
                    StringRequest(context, connectionManager.client, deviceInfoSerializer)
                            .exec(it)
                }
                .doOnError {
                    ConfigLog.e("Error on FirebaseConfigRequest")
                }
                .retryWhen(object : RetryWithRule(RETRY_RULES) {
                    override fun willScheduleRetry(seconds: Int) {
                        ConfigLog.d("FirebaseConfigRequest: Retry in $seconds(s)")
                    }
                })
                .ignoreElement()
    }

}

/**
 * Action names for prepareBaseRequestParams; the Firebase action uses the same string as the
 * parameter key below.
 */
private const val ACTION_CONFIG = "config"
private const val ACTION_ADID = "adid"
private const val ACTION_CROSSPROMO_CONFIG = "promo"
private const val ACTION_FIREBASE_CONFIG = "firebase_config"

private const val PARAM_FIREBASE_CONFIG = "firebase_config"
