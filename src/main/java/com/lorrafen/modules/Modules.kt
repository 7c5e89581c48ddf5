/*
 * Starts the app-wide modules once, and only in the main process. A synchronized method with a
 * volatile flag makes repeat or concurrent calls return early. The RxJava error hook, Firebase and
 * the feature modules are started in a fixed order before the flag is set.
 */
package com.lorrafen.modules

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.lorrafen.abtest.AbTestManager
import com.lorrafen.analytics.Analytics
import com.lorrafen.analytics.AnalyticsManager
import com.lorrafen.config.Config
import com.lorrafen.consent.Consent
import com.lorrafen.crosspromo.CrossPromo
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.modules.log.ModulesLog
import com.lorrafen.rate.RateManager
import com.lorrafen.web.identification.Identification
import com.google.firebase.FirebaseApp
import io.fabric.sdk.android.Fabric
import io.reactivex.plugins.RxJavaPlugins

object Modules {

    @Volatile
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        Fabric.with(context, Crashlytics())
        // The check is cached by MultiProcessApplication, so calling it here costs little after
        // the first time.
        if (initialized || !MultiProcessApplication.isMainProcess(context)) {
            return
        }

        // An error handler that is already installed is kept. Setting one after lockdown would
        // throw IllegalStateException.
        if (!RxJavaPlugins.isLockdown() && RxJavaPlugins.getErrorHandler() == null) {
            RxJavaPlugins.setErrorHandler { e ->
                ModulesLog.e(e.message ?: "", e)
            }
        }

        FirebaseApp.initializeApp(context)

        Lifecycle.init(context)
        Identification.init(context)
        Consent.init(context)
        Config.init(context)

        RateManager.init(context)
        Analytics.getInstance().registerConsumer(
            AnalyticsManager.init(context)
        )
        CrossPromo.init(context)
        AbTestManager.init(context)

        // subscribe() has no error callback here, so a failed lookup goes to RxJavaPlugins.onError
        // and is logged by the handler above.
        Identification.getInstance()
            .firebaseInstanceId
            .doOnSuccess {
                Crashlytics.setUserIdentifier(it)
            }
            .subscribe()

        // This is set last, so if any init above throws, the flag stays false and a later call
        // runs the whole sequence again.
        initialized = true
    }
}
