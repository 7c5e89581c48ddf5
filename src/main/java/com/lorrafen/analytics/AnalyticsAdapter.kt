/*
 * Serves as the base for adapters that forward CustomEvents to one backend. Events wait in a
 * UnicastSubject until the subclass completes initCompletable; they are then filtered by
 * isEventValid and passed to sendEvent in arrival order. If initCompletable errors instead, the
 * queue is completed and all buffered and later events are dropped.
 */
package com.lorrafen.analytics

import com.lorrafen.analytics.event.CustomEvent
import com.lorrafen.analytics.log.AnalyticsLog

import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.UnicastSubject

internal abstract class AnalyticsAdapter protected constructor(
    val name: String
) {

    private val queue: UnicastSubject<CustomEvent> = UnicastSubject.create()
    /**
     * Subclasses signal readiness with onComplete or failure with onError; until one happens,
     * events pile up unbounded in queue.
     */
    protected val initCompletable: CompletableSubject = CompletableSubject.create()

    init {
        initCompletable
            .doOnComplete {
                startTracking()
            }
            .doOnError {
                AnalyticsLog.e(it.message.orEmpty(), it)
                queue.onComplete()
            }
            .subscribe()
    }

    private fun startTracking() {
        // UnicastSubject allows a single subscriber; this is safe because startTracking runs at
        // most once, when initCompletable completes.
        queue
            .filter(::isEventValid)
            .doOnNext { event ->
                AnalyticsLog.v("Sending event ${event.name} to $name")
                sendEvent(event)
            }
            .subscribe()
    }

    protected abstract fun sendEvent(event: CustomEvent)

    /**
     * @return true if event valid and can be sent.
     */
    protected open fun isEventValid(event: CustomEvent): Boolean = true

    fun onEvent(event: CustomEvent) {
        queue.onNext(event)
    }

}
