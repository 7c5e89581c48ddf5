/*
 * Turns the broadcasts that match a filter into an Observable of intents that never completes.
 * Each subscriber gets its own receiver.
 */
package com.lorrafen.lifecycle.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.reactivex.Observable

/**
 * Broadcasts as an [Observable]: the receiver is registered on subscribe and unregistered on
 * dispose.
 */
object RxBroadcastReceiver {

    @JvmStatic
    fun create(context: Context, filter: IntentFilter): Observable<Intent> {
        // The application context is used so that a registration made from an activity does not
        // hold that activity.
        val appContext = context.applicationContext
        return Observable.create { emitter ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    emitter.onNext(intent)
                }
            }
            // With no handler given, onReceive runs on the main thread, so intents are emitted
            // there.
            appContext.registerReceiver(receiver, filter)
            emitter.setCancellable { appContext.unregisterReceiver(receiver) }
        }
    }
}
