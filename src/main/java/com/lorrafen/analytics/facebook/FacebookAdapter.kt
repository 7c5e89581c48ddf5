/*
 * Forwards custom events to the Facebook app events logger once the Facebook SDK reports itself
 * initialized, checking for that state every 500 ms on the main thread.
 */
package com.lorrafen.analytics.facebook

import android.content.Context
import com.lorrafen.analytics.AnalyticsAdapter
import com.lorrafen.analytics.event.CustomEvent
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

internal class FacebookAdapter(context: Context) : AnalyticsAdapter("facebook") {

    private lateinit var logger: AppEventsLogger

    init {
        // startWith(0) makes the first check immediate, and take(1) ends the polling after the
        // first passing check, so the logger is created once.
        Observable.interval(500, TimeUnit.MILLISECONDS).startWith(0)
            .observeOn(AndroidSchedulers.mainThread())
            .filter { FacebookSdk.isInitialized() }
            .take(1)
            .ignoreElements()
            .doOnComplete {
                logger = AppEventsLogger.newLogger(context)
                initCompletable.onComplete()
            }
            .subscribe()
    }

    override fun sendEvent(event: CustomEvent) {
        logger.logEvent(event.name, event.data)
    }

}
