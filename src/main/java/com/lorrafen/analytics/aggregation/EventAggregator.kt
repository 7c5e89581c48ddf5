/*
 * Counts selected ad events and sends the totals as one ad_count event. The set of names to report
 * comes from eventProvider once. An empty set disables everything, and any other set starts
 * session monitoring. Session start, session may-stop and timer ticks each trigger flushEvents.
 * That method reads the counts from settings, renames the keys and sends them with the connection
 * type.
 */
package com.lorrafen.analytics.aggregation

import android.annotation.SuppressLint
import com.lorrafen.analytics.AnalyticsEvent
import com.lorrafen.analytics.AnalyticsEventConsumer
import com.lorrafen.analytics.AnalyticsEventParam
import com.lorrafen.analytics.aggregation.config.EventAggregatorConfig
import com.lorrafen.analytics.aggregation.settings.EventAggregatorSettings
import com.lorrafen.analytics.event.Event
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.lifecycle.session.SessionTracker
import com.lorrafen.web.ConnectionManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

const val TAG = "[Aggregator]"

/**
 * Aggregates ad related events and sends them periodically.
 */
internal class EventAggregator(
    private val connectionManager: ConnectionManager,
    private val sessionTracker: SessionTracker,
    private val settings: EventAggregatorSettings,
    private val eventConsumer: AnalyticsEventConsumer,
    eventProvider: Single<Set<String>>
) : EventAggregatorTimerListener {

    private val timer = EventAggregatorTimer(listener = this)
    /**
     * Assigned only when the provider returns a non-empty set. A flush before that throws inside
     * the callable and ends in the error log.
     */
    private lateinit var events: Set<String>

    var config: EventAggregatorConfig = EventAggregatorConfig.empty()
        set(value) {
            field = value
            AnalyticsLog.v("$TAG Config received $value")
            // timer.restart does nothing while the timer is stopped, so a config set early is just
            // stored and later read by start.
            if (timer.intervalSec != config.flushIntervalSec) {
                timer.restart(intervalSec = config.flushIntervalSec)
            }
        }

    init {
        // A one-shot subscription: an empty set leaves events unassigned and monitoring never
        // starts.
        eventProvider.doOnSuccess { list: Set<String> ->
            if (list.isEmpty()) {
                AnalyticsLog.w("$TAG Event list is empty, functionality disabled.")
            } else {
                AnalyticsLog.i("$TAG initialized with events: $list")
                events = list
                startLifecycleMonitoring()
            }
        }.subscribe()
    }

    @SuppressLint("CheckResult")
    private fun startLifecycleMonitoring() {
        sessionTracker.asObservable()
            .flatMap {
                it.asObservable()
            }
            .doOnNext {
                when (it) {
                    SessionState.STARTED -> {
                        // Sends counts left over from before, then starts ticking; start is
                        // ignored if the timer is already running.
                        flushEvents()
                        timer.start(config.flushIntervalSec)
                    }
                    SessionState.MAY_STOP -> {
                        // Stopping first means no tick flush runs after the final one below.
                        timer.stop()
                        flushEvents()
                    }
                    SessionState.MERGED -> {
                        // Resumes ticking without a flush.
                        timer.start(config.flushIntervalSec)
                    }
                }
            }.subscribe()
    }

    /**
     * Increment count of the registered event
     */
    fun onEvent(event: Event) {
        // Any name is counted, but only names in events are read back at flush.
        val value = settings.incrementEventCount(event.name)
        AnalyticsLog.v("$TAG Increment event ${event.name} count to $value")
    }

    override fun flushEvents() {
        AnalyticsLog.v("$TAG Flushing aggregated event")
        // Counts are extracted on the io scheduler, and the event is built and sent on the
        // computation scheduler.
        Single.fromCallable {
            settings.extractEventsCount(events)
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .doOnSuccess {
                AnalyticsLog.i("$TAG Flushing data: $it")
                // For example, counts {ad_banner_request=3, custom=1} become ad_count with
                // banner_request=3, custom=1 and the connection type.
                Event.Builder(AnalyticsEvent.ad_count.toString()).apply {
                    it.forEach { entry ->
                        set(mapEventName(entry.key), entry.value)
                    }
                    set(AnalyticsEventParam.connection, connectionManager.connectionType)
                }.build().send(eventConsumer)
            }
            .doOnError {
                AnalyticsLog.e("$TAG Error on flushing aggregated event", it)
            }
            .subscribe()
    }

    companion object {
        private val eventNames = mapOf(
            "ad_banner_request" to "banner_request",
            "ad_banner_loaded" to "banner_loaded",
            "ad_banner_failed" to "banner_failed",
            "ad_interstitial_request" to "inter_request",
            "ad_interstitial_cached" to "inter_loaded",
            "ad_interstitial_failed" to "inter_failed",
            "ad_rewarded_request" to "rewarded_request",
            "ad_rewarded_cached" to "rewarded_loaded",
            "ad_rewarded_failed" to "rewarded_failed"
        )

        fun mapEventName(eventName: String): String {
            // Names not in the map pass through unchanged.
            return eventNames[eventName] ?: eventName
        }
    }
}
