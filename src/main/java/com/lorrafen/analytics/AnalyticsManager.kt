/*
 * Collects analytics events, enriches each one with its service info, and fans them out to the
 * Adjust, Firebase, Facebook and Crashlytics adapters and to the aggregator. Events from onEvent
 * wait in a single-subscriber buffer until the info helper finishes initializing, and only then
 * does processEvents attach the pipeline. The pipeline drops events with no info, wraps the rest
 * as CustomEvent, and routes them to a GDPR queue or a consent-gated queue. Each adapter reads the
 * GDPR queue at once, but reads the other queue only after the first granted consent. Config
 * updates are pushed to the Adjust adapter, the aggregator and the server events manager.
 */
package com.lorrafen.analytics

import android.content.Context
import com.lorrafen.Singleton
import com.lorrafen.analytics.adjust.AdjustAdapter
import com.lorrafen.analytics.aggregation.EventAggregator
import com.lorrafen.analytics.config.AnalyticsConfig
import com.lorrafen.analytics.config.AnalyticsConfigDeserializer
import com.lorrafen.analytics.crashlytics.CrashlyticsLogAdapter
import com.lorrafen.analytics.csv.AnalyticsEventInfoHelper
import com.lorrafen.analytics.event.CustomEvent
import com.lorrafen.analytics.event.Event
import com.lorrafen.analytics.event.EventInfo
import com.lorrafen.analytics.facebook.FacebookAdapter
import com.lorrafen.analytics.firebase.FirebaseAdapter
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.analytics.serverevents.ServerEventsManager
import com.lorrafen.analytics.settings.AnalyticsSettings
import com.lorrafen.config.Config
import com.lorrafen.consent.Consent
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.utils.ModuleHolder
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.identification.Identification
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.UnicastSubject

/**
 * Sets the capacity hint for the unicast buffer and the replay window for both replay queues. If
 * 60 non-GDPR events arrive before consent, adapters receive only the latest 50 (events 11 to 60)
 * once consent is given.
 */
private const val QUEUE_LENGTH = 50

@Singleton
class AnalyticsManager private constructor(
    context: Context
) : AnalyticsEventConsumer {

    override val name: String = "modules-analytics"

    // Trigger events queue
    private val eventQueue: UnicastSubject<Event> =
        // Unicast buffers events until the pipeline subscribes
        UnicastSubject.create(QUEUE_LENGTH)
    // Custom events marked as GDPR events, passed to adapters without consent
    private val gdprEventQueue: ReplaySubject<CustomEvent> =
        ReplaySubject.createWithSize(QUEUE_LENGTH)
    // Other custom events, passed to adapters only after consent
    private val filteredEventQueue: ReplaySubject<CustomEvent> =
        ReplaySubject.createWithSize(QUEUE_LENGTH)


    // Settings and essentials
    private val infoHelper: AnalyticsEventInfoHelper = AnalyticsEventInfoHelper(context)
    private val settings: AnalyticsSettings = AnalyticsSettings(context)
    /**
     * Held in its own field as well as in the adapter set, so that config updates can reach it.
     */
    private val adjustAdapter: AdjustAdapter = AdjustAdapter(context)
    private val adapters: Set<AnalyticsAdapter> = setOf(
        adjustAdapter,
        FirebaseAdapter(context),
        FacebookAdapter(context),
        CrashlyticsLogAdapter()
    )
    /**
     * Also consumes the info helper's aggregator events subject.
     */
    private val aggregator: EventAggregator = EventAggregator(
        ConnectionManager.getInstance(context),
        Lifecycle.getInstance().sessionTracker,
        settings,
        Analytics.getInstance(),
        infoHelper.aggregatorEventsSubject
    )
    private val serverEventsManager = ServerEventsManager(
        context, ConnectionManager.getInstance(context), Consent.getInstance(), Lifecycle.getInstance().sessionTracker, Identification.getInstance(), Analytics.getInstance()
    )

    /**
     * Config is subscribed first, and the event pipeline starts only when the info helper's
     * initialization completes.
     */
    init {
        //Subscribe to config
        Config.getInstance()
            .asConfigObservable(
                AnalyticsConfig::class.java,
                AnalyticsConfigDeserializer()
            )
            .doOnNext {
                //Update adapters
                adjustAdapter.config = it.adjustConfig
                aggregator.config = it.aggregatorConfig
                serverEventsManager.setConfig(it.serverEventsConfig)
            }
            .doOnNext {
                AnalyticsLog.v("Analytics config updated")
            }
            .doOnError {
                // onErrorComplete ends the subscription after any config error, so later config
                // changes are not applied.
                AnalyticsLog.w("Error on config update", it)
            }
            .ignoreElements()
            .onErrorComplete()
            .subscribe()

        infoHelper.initCompletable
            .doOnComplete {
                // May run before the adapters are registered further down this block. Events
                // routed meanwhile are not lost, because both replay queues hand up to 50 buffered
                // events to late subscribers.
                processEvents()
            }
            .doOnError {
                AnalyticsLog.e("Unable to initialize modules-analytics", it)
                // Terminates the queue, and no pipeline is ever attached. Events passed to onEvent
                // after this are ignored by the terminated subject.
                eventQueue.onError(it)
            }
            .subscribe()

        adapters.forEach(::registerAdapter)
    }

    /**
     * Passes event into internal queue.
     */
    override fun onEvent(event: Event) {
        // Subjects require serialized onNext calls, and onEvent may be called from several
        // threads.
        synchronized(eventQueue) {
            eventQueue.onNext(event)
        }
    }

    /**
     * Creates pipeline to process events.
     */
    private fun processEvents() {
        // A UnicastSubject accepts exactly one observer, so this pipeline must be created only
        // once.
        eventQueue.observeOn(Schedulers.computation())
            .filter { event ->
                val eventHasData = infoHelper.existsFor(event.name)
                        || event is EventInfo

                // An event is kept if the helper has info for its name or if the event carries its
                // own EventInfo. Otherwise it is logged and dropped.
                if (!eventHasData) {
                    AnalyticsLog.e("Unable to send event without service info: $event")
                    return@filter false
                }

                return@filter true
            }
            .map { event ->
                val info = infoHelper.getFor(event.name)
                // Info from the helper takes precedence, so even an existing CustomEvent is
                // rewrapped when the helper knows its name.
                when {
                    // Obtain event info
                    info != null ->
                        CustomEvent(event, info)
                    // Already custom event
                    event is CustomEvent -> event
                    // Wrap the event's own info into a custom event
                    else -> CustomEvent(event, event as EventInfo)
                }
            }
            .doOnNext { event ->
                AnalyticsLog.v("Processed event: $event")

                // Aggregate
                if (event.aggregate) {
                    // Aggregation runs regardless of consent, and before the GDPR routing below.
                    aggregator.onEvent(event)
                }

                // GDPR
                if (event.gdprEvent) {
                    // Adapters receive these immediately, without waiting for consent.
                    gdprEventQueue.onNext(event)
                } else {
                    // Adapters read this queue only after consent is first granted, and the
                    // Crashlytics log adapter receives every event here, whatever services the
                    // event lists.
                    filteredEventQueue.onNext(event)
                }
            }
            .subscribe()
    }

    /**
     * Responsible for registration of passed adapter in a queue.
     */
    private fun registerAdapter(adapter: AnalyticsAdapter) {
        // Pass only GDPR events if consent is not available
        gdprEventQueue.observeOn(Schedulers.computation())
            .filter { it.hasService(adapter.name) }
            .doOnNext { event ->
                adapter.onEvent(event)
            }
            .doOnError { error ->
                AnalyticsLog.e(error.message ?: "", error)
            }
            .subscribe()

        // pass all events if consent is available
        Consent.asConsentObservable()
            .filter { state -> state }
            // Skip trigger until we got gdpr approved event
            .take(1)
            .ignoreElements()
            .andThen(filteredEventQueue)
            // Pass all events after gdpr acceptance
            .observeOn(Schedulers.computation())
            .filter { it.hasService(adapter.name) || AnalyticsService.CRASHLYTICS_LOG == adapter.name }
            .doOnNext { event ->
                adapter.onEvent(event)
            }
            .doOnError { error ->
                AnalyticsLog.e(error.message ?: "", error)
            }
            .subscribe()
    }

    /**
     * ModuleHolder is given the private constructor, so instances are created through
     * init(Context).
     */
    companion object : ModuleHolder<AnalyticsManager, Context>(::AnalyticsManager) {

        @JvmStatic
        override fun getInstance(): AnalyticsManager = super.getInstance()

        @JvmStatic
        override fun init(arg: Context): AnalyticsManager = super.init(arg)
    }

}
