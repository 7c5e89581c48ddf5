/*
 * The four texts RateDialog shows: the title, the message and both button labels.
 */
package com.lorrafen.rate.config

internal interface RateDataConfig {
    val title: String
    val message: String
    val ok: String
    val cancel: String
}
