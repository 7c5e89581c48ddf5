/*
 * Source-only annotation holding the int state codes 1 to 4 used for rate dialog callbacks.
 */
package com.lorrafen.rate

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class RateCallback {
    companion object {
        const val STATE_SHOWN = 1
        const val STATE_CLOSED = 2
        const val STATE_RATED = 3
        const val STATE_CANCELED = 4
    }
}
