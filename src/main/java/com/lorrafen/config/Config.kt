/*
 * Keeps a locally stored JSON config in sync with a server and hands typed, parsed views of it to
 * subscribers. Once consent is first granted, session starts and regained connectivity both call
 * requestConfigUpdate. That call is limited to one successful update per session and one attempt
 * per 10-second window, waits for identification, and then sends the config request. A successful
 * request chains the adid, cross-promo and Firebase remote config requests. Each subscriber
 * registers a Type with a deserializer, and every registration rebuilds the one shared Gson that
 * all parsing observables use.
 */
package com.lorrafen.config

import android.content.Context
import android.os.SystemClock
import com.lorrafen.config.analytics.ConfigLogger
import com.lorrafen.config.firebase.ConfigFirebase
import com.lorrafen.config.firebase.config.FirebaseRemoteConfig
import com.lorrafen.config.firebase.config.FirebaseRemoteConfigDeserializerV1
import com.lorrafen.config.log.ConfigLog
import com.lorrafen.config.settings.ConfigSettings
import com.lorrafen.config.web.ConfigRequestManager
import com.lorrafen.consent.Consent
import com.lorrafen.extensions.isNotNullOrEmpty
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.lifecycle.app.ApplicationState
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.utils.ModuleHolder
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.identification.Identification
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimum gap in milliseconds between config requests, compared against elapsedRealtime. For
 * example, a last request at 5000 and a check at 12000 give 7000, which is below 10000, so the
 * request is skipped.
 */
private const val CONFIG_REQUEST_TIME_THRESHOLD = 10000L

/**
 * Configuration module.
 * Provide communication between application and server to get dynamic config changes.
 */
class Config private constructor(context: Context) : ConfigApi {

    /**
     * Becomes true only when the main config request completes, and is reset to false on every
     * session start. A failed request leaves it false, so a later trigger can retry.
     */
    override var isUpdatedOnSession: Boolean = false
        private set

    /**
     * Set when the adid request completes and never reset here, so the adid goes out at most once
     * per instance.
     */
    private var adidSent = false

    private val settings = ConfigSettings(context)
    /**
     * Keyed by Type, so registering the same type again replaces its earlier deserializer. Guarded
     * by synchronizing on the map itself.
     */
    private val configAdapters = mutableMapOf<Type, JsonDeserializer<Any>>()

    internal val analytics = ConfigLogger()
    private val lifecycle = Lifecycle.getInstance()
    private val connectionManager = ConnectionManager.getInstance(context)
    private val configDefault = ConfigDefault(context)
    /**
     * Holds the request subscriptions that are cancelled when the app goes to background. The
     * monitoring subscriptions and the adid request are not added here, so they survive that
     * clear.
     */
    private val compositeDisposable = CompositeDisposable()

    private val requestManager = ConfigRequestManager(
        context = context,
        connectionManager = connectionManager,
        settings = settings
    )

    /**
     * The main request chain still in flight, disposed before a new one starts so that only one is
     * pending.
     */
    private var configRequestDisposable: Disposable? = null
    /**
     * elapsedRealtime of the last request attempt, starting at 0.
     */
    private var lastConfigRequestTimestamp: Long = 0

    private var crossPromoConfigDisposable: Disposable? = null
    private var lastCrossPromoConfigRequestTimestamp: Long = 0

    /**
     * Null until the first adapter registration. Each asXxxObservable call registers synchronously
     * before returning, so emissions find it set.
     */
    private var gson: Gson? = null

    init {
        // Runs before consent, so a default config can be stored even when no server request is
        // allowed.
        ensureDefaultConfig()

        // filter plus take(1) means monitoring starts exactly once, on the first true consent
        // value; later consent changes have no effect.
        Consent.asConsentObservable()
            .filter { it } //We should startLifecycleMonitoring only after user consent
            .take(1)
            .ignoreElements()
            .doOnComplete {
                startLifecycleMonitoring()
                startConnectivityMonitoring()
            }
            .subscribe()
    }

    /**
     * Passes the old-user flag to the config request manager.
     */
    override fun setOldUser(oldUser: Boolean) {
        requestManager.oldUser = oldUser
    }

    private fun ensureDefaultConfig() {
        // Waits for the first empty config emitted by settings, then loads the defaults and saves
        // them. If the stream completes without an empty value, singleOrError raises an error,
        // which is logged.
        settings.asConfigObservable()
            .filter { it.isEmpty() }
            .take(1)
            .singleOrError()
            .flatMap {
                configDefault.ensureDefaultConfig()
            }.doOnSuccess {
                ConfigLog.v("Default config ensured: $it")
                settings.saveConfig(it)
            }.doOnError {
                ConfigLog.e("Error DefaultConfig is missing", it)
            }.subscribe()

    }

    /**
     * Send config update request.
     */
    private fun requestConfigUpdate() {
        if (isUpdatedOnSession) {
            ConfigLog.d("Config already was updated on this session. Ignore")
            return
        }

        // Despite its name, this holds the time elapsed since the last request, not the time
        // remaining.
        val timeLeft = SystemClock.elapsedRealtime() - lastConfigRequestTimestamp
        if (timeLeft < CONFIG_REQUEST_TIME_THRESHOLD) {
            val timeoutSec = TimeUnit.MILLISECONDS.toSeconds(CONFIG_REQUEST_TIME_THRESHOLD)
            ConfigLog.d("Config request was send less than ${timeoutSec}s ago. Ignore")
            return
        }

        configRequestDisposable?.dispose()
        // Waits until at least one required ID is available before sending. sendConfigRequest() is
        // called while this chain is built, so its timestamp is recorded now, even before
        // identification completes.
        val disposable = Identification.getInstance().asIdentificationCompletable()
            .doOnComplete {
                ConfigLog.d("Identification. One of required IDs received")
            }
            .andThen(sendConfigRequest())
            .subscribe()

        configRequestDisposable = disposable
        compositeDisposable.add(disposable)
    }

    /**
     * Send request for updated config. If any.
     */
    private fun sendConfigRequest(): Completable {
        // Updated on every attempt, whether or not it succeeds, so failures are also throttled by
        // the 10-second window.
        lastConfigRequestTimestamp = SystemClock.elapsedRealtime()

        return requestManager.sendConfigRequest()
            .doOnComplete {
                // The dependent requests below run only after a successful main request.
                isUpdatedOnSession = true

                analytics.sendConfigLoaded(lastConfigRequestTimestamp)

                // Start other dependent config requests
                sendAdidRequest()
                sendCrossPromoConfigRequest()
                sendFirebaseRemoteConfigSync()
            }
            .doOnError {
                ConfigLog.e("Config update failed ", it)
            }
    }

    private fun sendFirebaseRemoteConfigSync() {
        /*
            1. Look for latest available config from config stream.
            2. Check result. If it is "enable" === false, stop.
            3. Fetch config from Firebase.
            4. Send firebase config to server and analytics.
         */
        ConfigLog.d("FirebaseRemoteConfig start sync")
        // Registering through asConfigObservable also adds the FirebaseRemoteConfig deserializer
        // to the shared Gson. The chain waits for the first config with isEnabled true, and ends
        // with an error if the stream completes without one.
        val disposable = asConfigObservable(FirebaseRemoteConfig::class.java, FirebaseRemoteConfigDeserializerV1())
            .filter { it.isEnabled }
            .take(1)
            .singleOrError()
            .map {
                // Taken before the fetch starts, so the analytics event measures from the fetch
                // start.
                SystemClock.elapsedRealtime() //just timestamp
            }
            .flatMap { timestamp ->
                ConfigFirebase.fetch()
                    .doOnSuccess {
                        analytics.sendFirebaseConfigLoaded(timestamp)
                    }
            }
            .flatMapCompletable {
                requestManager.sendFirebaseConfig(it)
            }
            .doOnComplete {
                ConfigLog.d("FirebaseRemoteConfig sync complete")
            }
            .doOnError {
                ConfigLog.e("Sync FirebaseRemoteConfig failed", it)
            }
            .onErrorComplete()
            .subscribe()

        compositeDisposable.add(disposable)
    }

    private fun sendAdidRequest() {
        if (adidSent) {
            ConfigLog.d("Adid already was sent. Ignore")
            return
        }

        // Requires full identification, unlike the main request, which needs only one ID. Errors
        // are swallowed, and adidSent stays false so a later successful config update can retry.
        Identification.getInstance().asIdentificationFullCompletable()
            .andThen(requestManager.sendAdidRequest())
            .doOnComplete {
                adidSent = true
            }
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Send request for update cross promote config.
     */
    private fun sendCrossPromoConfigRequest() {
        // Skips the request while the previous cross-promo subscription has not been disposed.
        crossPromoConfigDisposable?.apply {
            if (!isDisposed) return
        }

        lastCrossPromoConfigRequestTimestamp = SystemClock.elapsedRealtime()

        val disposable = requestManager.sendCrossPromoConfigRequest()
            .doOnComplete {
                analytics.sendCrossPromoConfigLoaded(lastCrossPromoConfigRequestTimestamp)
            }
            .doOnError {
                ConfigLog.e("CrossPromoConfig: update failed", it)
            }
            .subscribe()

        crossPromoConfigDisposable = disposable
        compositeDisposable.add(disposable)
    }

    /**
     * Start monitor session and request config updates.
     * To prevent multiple config updates within on session each request will not execute if there was
     * first request for this session.
     */
    private fun startLifecycleMonitoring() {
        // Flattens each tracked session's state stream, so a STARTED from any session resets the
        // per-session flag before requesting.
        lifecycle.sessionTracker.asObservable()
            .flatMap { it.asObservable() }
            .filter { it == SessionState.STARTED } // session started
            .doOnNext {
                ConfigLog.v("New session")
                isUpdatedOnSession = false
                requestConfigUpdate()
            }
            .doOnError {
                ConfigLog.e("Error on session monitoring", it)
            }
            .subscribe()

        lifecycle.applicationTracker.asObservable()
            .filter { it == ApplicationState.BACKGROUND } // application moved to background
            .doOnNext {
                ConfigLog.v("App in background")
                // clear() rather than dispose() cancels everything added so far and keeps the
                // composite usable for later adds.
                compositeDisposable.clear()
            }.subscribe()
    }

    /**
     * Monitor internet connectivity.
     * New config should be request only on new session. So we need to check is session active.
     * If connectivity changed to "connected" state and session is active - then try to request config.
     */
    private fun startConnectivityMonitoring() {
        connectionManager.asConnectivityObservable()
            .doOnNext {
                ConfigLog.v("Connectivity state changed to ${if (it) "CONNECTED" else "DISCONNECTED"}")
            }
            .filter { isConnected ->
                isConnected
            }
            .filter {
                // New config is requested only during an active session; regaining connectivity
                // between sessions does nothing.
                lifecycle.sessionTracker.isSessionActive
            }
            .doOnNext {
                requestConfigUpdate()
            }
            .doOnError {
                ConfigLog.e("Error on connectivity monitoring", it)
            }
            .subscribe()
    }

    /**
     * Each emission is parsed with the Gson current at that moment, so adapters registered later
     * also apply. A parse exception thrown inside flatMap ends the stream with an error, which is
     * logged.
     */
    override fun <T> asConfigObservable(type: Type, jsonDeserializer: JsonDeserializer<T>): Observable<T> {
        ConfigLog.v("Register config update adapter $type")
        updateConfigAdaptersList(type, jsonDeserializer)

        return settings.asConfigObservable()
            .filter { it.isNotNullOrEmpty() }
            .flatMap {
                Observable.just<T>(checkNotNull(gson).fromJson(it, type))
            }
            .doOnNext { ConfigLog.v("Sending config to: $type\n$it") }
            .doOnError { ConfigLog.e("Error on config parsing", it) }
    }

    private fun <T> updateConfigAdaptersList(type: Type, jsonDeserializer: JsonDeserializer<T>) {
        // The whole Gson is rebuilt on every registration so that it carries every adapter
        // registered so far.
        synchronized(configAdapters) {
            @Suppress("UNCHECKED_CAST")
            configAdapters[type] = jsonDeserializer as JsonDeserializer<Any>

            gson = GsonBuilder().apply {
                configAdapters.forEach {
                    registerTypeAdapter(it.key, it.value)
                }
            }.create()
        }
        ConfigLog.i("Config adapters list updated")
    }

    override fun <T> asCrossPromoConfigObservable(type: Type, jsonDeserializer: JsonDeserializer<T>): Observable<T> {
        ConfigLog.v("Register CrossPromoConfig update adapter $type")
        updateConfigAdaptersList(type, jsonDeserializer)

        return settings.asCrossPromoConfigObservable()
            .filter {
                // Unlike asConfigObservable, this checks only for emptiness and has no null check.
                it.isNotEmpty()
            }
            .flatMap {
                Observable.just<T>(checkNotNull(gson).fromJson(it, type))
            }
            .doOnNext { ConfigLog.v("Sending CrossPromoConfig to: $type\n$it") }
            .doOnError { ConfigLog.e("Error on CrossPromoConfig parsing", it) }
    }

    override fun saveConfig(config: String) {
        try {
            // Used only as a check: text that does not parse as a JSON object is logged and not
            // saved.
            JSONObject(config)
            settings.saveConfig(config)
        } catch (e: JSONException) {
            ConfigLog.d("Error parsing config")
        }
    }

    companion object : ModuleHolder<Config, Context>(::Config) {

        @JvmStatic
        override fun getInstance(): Config {
            return super.getInstance()
        }

        @JvmStatic
        override fun init(arg: Context): Config {
            return super.init(arg)
        }
    }
}
