package com.lorrafen.extensions

import android.os.Handler
import android.os.Looper

/**
 * Flush fragment leak while show+dismiss dialog with "performClose" method.
 */
fun Looper?.flushStackLocalLeaks() {
    this?.let {
        val handler = Handler(it)
        handler.post {
            // This runs on the target looper's thread, so the idle handler joins that queue.
            // Returning true keeps it registered, and each idle spell queues an empty message one
            // second later.
            Looper.myQueue().addIdleHandler {
                handler.sendMessageDelayed(handler.obtainMessage(), 1000)
                true
            }
        }
    }
}
