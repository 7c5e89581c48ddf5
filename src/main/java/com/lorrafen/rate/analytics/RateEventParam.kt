/*
 * Parameter keys that RateLogger attaches to every rate event it sends.
 */
package com.lorrafen.rate.analytics

internal enum class RateEventParam {
    count,
    id,
    viewCount
}
