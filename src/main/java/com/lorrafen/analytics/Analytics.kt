/*
 * Acts as the central event hub. onEvent stamps each event's data bundle with the global
 * properties, a sequence number and the current session id, then pushes the event into a replay
 * subject. registerConsumer subscribes a consumer to that subject on the computation scheduler.
 * setProperty and onEvent lock the same monitor, so a property change never lands halfway through
 * stamping an event.
 */
package com.lorrafen.analytics

import android.os.Bundle

import com.lorrafen.Singleton
import com.lorrafen.analytics.event.Event
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.lifecycle.session.SessionTracker

import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmStatic

@Singleton
object Analytics : AnalyticsApi, AnalyticsEventConsumer {

    override val name: String = "modules-analytics"

    private val sessionTracker: SessionTracker = Lifecycle.asSessionTracker()

    /**
     * Replays only the newest 50 events to a late consumer: after 60 events, a new consumer gets
     * events 11 to 60 and then the live ones.
     */
    private val eventQueue: ReplaySubject<Event> = ReplaySubject.createWithSize(QUEUE_LENGTH)
    private val properties = Bundle()
    /**
     * Starts at 0, so the first event gets seq_num 1.
     */
    private val seqNum = AtomicInteger()

    @JvmStatic
    fun getInstance(): Analytics = this

    override fun setProperty(key: String, value: Any?) {
        // A null value is stored as the string "null". Locks as onEvent does, which copies these.
        synchronized(eventQueue) {
            properties.putString(key, value.toString())
        }
    }

    override fun onEvent(event: Event) {
        synchronized(eventQueue) {
            event.data.apply {
                // Properties are copied first, so a property named "seq_num" or "session" is
                // overwritten by the stamps below.
                putAll(properties)
                putInt(PROPERTY_SEQ_NUM, seqNum.incrementAndGet())
                putInt(PROPERTY_SESSION, sessionTracker.session.id)
            }
            AnalyticsLog.v("Register event $event")
            // Emitting inside the lock keeps queue order the same as seq_num order.
            eventQueue.onNext(event)
        }
    }

    override fun registerConsumer(consumer: AnalyticsEventConsumer) {
        // Each call makes a separate subscription that is never disposed. Registering the same
        // consumer twice delivers every event to it twice. An exception thrown by the consumer is
        // logged and ends that consumer's stream.
        eventQueue.observeOn(Schedulers.computation())
            .doOnNext(consumer::onEvent)
            .doOnError { AnalyticsLog.e(it.message.orEmpty(), it) }
            .subscribe()
    }

    override fun registerConsumers(consumers: Set<AnalyticsEventConsumer>) = consumers.forEach(::registerConsumer)

}

private const val QUEUE_LENGTH = 50

private const val PROPERTY_SESSION = "session"
private const val PROPERTY_SEQ_NUM = "seq_num"
