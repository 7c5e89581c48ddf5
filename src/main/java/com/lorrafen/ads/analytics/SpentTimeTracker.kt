/*
 * Counts foreground seconds into a stored total and sends analytics events at half-hour and hour
 * marks. Session state changes start or stop a one-second interval timer that adds to
 * settings.spentTime. A second subscription watches that stored value and sends an event whenever
 * the total reaches a multiple of 1800 or 3600 seconds. The counter lives in settings, so the
 * total keeps growing across separate timer runs instead of restarting at zero.
 */
package com.lorrafen.ads.analytics

import com.lorrafen.ads.analytics.settings.AnalyticsSettings
import com.lorrafen.analytics.Analytics
import com.lorrafen.analytics.event.Event
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.lifecycle.session.SessionTracker
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Tracks the time the user spends in the app and sends an event every half hour and every hour.
 */
internal class SpentTimeTracker(
        sessionTracker: SessionTracker,
        private val settings: AnalyticsSettings,
        private val analytics: Analytics
) {

    /**
     * Holds the running interval so stopTracking can cancel it; it is null while no timer runs.
     */
    private var timerDisposable: Disposable? = null

    init {
        // flatMap follows each new session's state stream, and distinctUntilChanged keeps repeated
        // foreground states from starting a second timer over the first.
        sessionTracker.asObservable()
                .flatMap { it.asObservable() }
                // session states 101 and 103 count as active time
                .map { state -> state == SessionState.STARTED || state == SessionState.MERGED }
                .distinctUntilChanged()
                .doOnNext { isForeground ->
                    if (isForeground) {
                        startTracking()
                    } else {
                        stopTracking()
                    }
                }
                .subscribe()

        settings.spentTimeObservable
                .observeOn(Schedulers.computation())
                .skip(1) //skip first value on init
                .doOnNext {
                    // At a total of 3600 both checks pass, so that tick sends both events; 1800 or
                    // 5400 sends only the 30-minute one.
                    if (it % HALF_HOUR_SEC == 0L) { //each 30 mins
                        sendEvent(SdkEvent.ad_spent30mins)
                    }
                    if (it % HOUR_SEC == 0L) { //each 1 hour
                        sendEvent(SdkEvent.ad_spent60mins)
                    }
                }
                .subscribe()
    }

    private fun startTracking() {
        timerDisposable = Observable.interval(INTERVAL_SEC, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .doOnNext {
                    // Read-modify-write of the stored total, adding one second per tick.
                    settings.spentTime = settings.spentTime + INTERVAL_SEC
                }
                .subscribe()
    }

    /**
     * Any value is accepted, and its toString() text becomes the event name.
     */
    private fun sendEvent(eventName: Any) {
        Event.Builder(eventName.toString())
                .build()
                .send(analytics)
    }

    private fun stopTracking() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

}

private const val INTERVAL_SEC = 1L

private const val HALF_HOUR_SEC = 30 * 60L

private const val HOUR_SEC = 60 * 60L
