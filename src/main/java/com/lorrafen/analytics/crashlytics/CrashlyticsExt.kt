/*
 * Formats an analytics Event as a single log line, with the data entries joined in the order
 * data's key set yields them.
 */
package com.lorrafen.analytics.crashlytics

import com.lorrafen.analytics.event.Event

private const val PARAMS_DELIMITER = ", "

/**
 * Produces "name: k1=v1, k2=v2"; with no data it is just the name, without a colon.
 */
fun Event.toCrashlyticsMsg(): String {
    val builder = StringBuilder(name)

    val keys = data.keySet().iterator()
    if (keys.hasNext()) {
        builder.append(": ")
    }

    while (keys.hasNext()) {
        val key = keys.next()
        builder.append(key)
        builder.append('=')
        // Each value is appended in its string form, and a null value prints as "null". Example:
        // name "ad_click" with data {type=banner} gives "ad_click: type=banner".
        builder.append(data[key])

        // The delimiter goes only between entries, so there is no trailing comma.
        if (keys.hasNext()) {
            builder.append(PARAMS_DELIMITER)
        }
    }

    return builder.toString()
}
