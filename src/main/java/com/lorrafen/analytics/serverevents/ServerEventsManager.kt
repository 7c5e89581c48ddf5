/*
 * Replays server-side analytics events into the local analytics consumer. After consent is first
 * granted, it waits for the Google ad ID. Then, on every session start, it takes the latest config
 * from setConfig. If that config is enabled, it loads events from the request manager and passes
 * each one to AnalyticsEventConsumer.onEvent.
 */
package com.lorrafen.analytics.serverevents

import android.content.Context
import com.lorrafen.analytics.AnalyticsEventConsumer
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.analytics.serverevents.config.ServerEventsConfig
import com.lorrafen.analytics.serverevents.web.ServerEventsRequestManager
import com.lorrafen.consent.Consent
import com.lorrafen.lifecycle.session.SessionTracker
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.identification.Identification
import io.reactivex.subjects.BehaviorSubject

private const val TAG = "[ServerEvents]"

internal class ServerEventsManager(
    context: Context,
    connectionManager: ConnectionManager,
    consent: Consent,
    private val sessionTracker: SessionTracker,
    private val identification: Identification,
    private val analytics: AnalyticsEventConsumer,
    private val requestManager: ServerEventsRequestManager = ServerEventsRequestManager(
        context = context,
        connectionManager = connectionManager
    )
) {

    /**
     * The BehaviorSubject keeps the latest config, so setConfig may be called before or after a
     * session starts; a session waits until the first config arrives.
     */
    private val configSubject = BehaviorSubject.create<ServerEventsConfig>()

    init {
        // Only the first true value triggers start, so the pipeline is set up once.
        consent.consentObservable
            .filter { it }
            .firstOrError()
            .doOnSuccess { start() }
            .subscribe()
    }

    private fun start() {
        identification.googleAdId
            .ignoreElement()
            .doOnComplete { AnalyticsLog.v("$TAG identification loading completed") }
            .andThen(sessionTracker.asSimpleObservable())
            .filter { it }
            .doOnNext { AnalyticsLog.v("$TAG New session started, waiting for config") }
            .flatMapSingle { configSubject.firstOrError() }
            .doOnNext { AnalyticsLog.v("$TAG Config is received, isEnabled: ${it.isEnabled}") }
            .filter { it.isEnabled }
            .doOnNext {
                AnalyticsLog.v("$TAG start loading server side events")
                requestManager.loadServerEvents()
                    .doOnError { e -> AnalyticsLog.v("$TAG loading server side events failed: ${e.message}") }
                    .onErrorReturn { emptyList() }
                    .doOnSuccess { events ->
                        AnalyticsLog.v("$TAG events received (count: ${events.size}, start sending")
                        for (event in events) {
                            analytics.onEvent(event)
                        }
                    }
                    .subscribe()
            }
            .subscribe()
    }

    fun setConfig(config: ServerEventsConfig) {
        configSubject.onNext(config)
    }
}
