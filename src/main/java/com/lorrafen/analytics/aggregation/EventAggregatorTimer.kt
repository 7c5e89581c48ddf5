package com.lorrafen.analytics.aggregation

import com.lorrafen.analytics.log.AnalyticsLog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Timer for firing aggregated events sending.
 */
class EventAggregatorTimer(private val listener: EventAggregatorTimerListener) {

    var intervalSec: Int = 0
        private set

    private var isRunning: Boolean = false

    private var timerDisposable: Disposable? = null

    /**
     * Start scheduling task.
     * If already in progress, action will be skipped.
     */
    @Synchronized
    fun start(intervalSec: Int) {
        when {
            // A running timer keeps its interval; changing the interval goes through restart.
            isRunning -> return

            else -> {
                AnalyticsLog.v("$TAG Start timer with interval ${intervalSec}s")

                this.intervalSec = intervalSec
                run()
            }
        }
    }

    private fun run() {
        isRunning = true
        timerDisposable =
                Observable.interval(this.intervalSec.toLong(), TimeUnit.SECONDS, Schedulers.io())
                    .doOnNext {
                        listener.flushEvents()
                    }
                    .subscribe()
    }

    /**
     * Restart timer to apply changes if interval has been updated.
     * If not running, action will be skipped
     */
    @Synchronized
    fun restart(intervalSec: Int) {
        // Skipped when stopped or when the interval is unchanged, so repeated config updates do
        // not reset the countdown.
        if (!isRunning || this.intervalSec == intervalSec) {
            return
        }

        AnalyticsLog.v("$TAG Restarting timer with interval ${intervalSec}s")

        this.intervalSec = intervalSec
        // Non-null here because isRunning is true only after run() assigned it.
        timerDisposable!!.dispose()
        run()
    }

    /**
     * Stop all pending tasks
     */
    @Synchronized
    fun stop() {
        AnalyticsLog.v("$TAG Stop timer")

        // Safe to call repeatedly; a later start begins a fresh interval.
        isRunning = false
        timerDisposable?.dispose()
        timerDisposable = null
    }
}
