/*
 * Turns one CSV row into an EventInfo. The adjust, facebook and firebase columns each add that
 * service name when the cell is exactly "1", and the GDPR and aggregate columns become flags by
 * the same test.
 */
package com.lorrafen.analytics.csv

import com.lorrafen.analytics.event.EventInfo
import com.lorrafen.analytics.event.EventInfoImpl
import org.apache.commons.csv.CSVRecord

internal object AnalyticsEventInfoMapper {

    fun map(record: CSVRecord): EventInfo? {
        val gdprEvent: String? = record.get(AnalyticsEventHeaders.GDPR)
        val adjustToken: String? = record.get(AnalyticsEventHeaders.ADJUST_TOKEN)
        val adjust: String? = record.get(AnalyticsEventHeaders.ADJUST)
        val facebook: String? = record.get(AnalyticsEventHeaders.FACEBOOK)
        val firebase: String? = record.get(AnalyticsEventHeaders.FIREBASE)
        val aggregateEvent: String? = record.get(AnalyticsEventHeaders.AGGREGATE)

        // Example: adjust=1, facebook=0, firebase=1 gives {adjust, firebase}.
        val services = mutableSetOf<String>().apply {
            if (adjust.enabled()) add("adjust")
            if (facebook.enabled()) add("facebook")
            if (firebase.enabled()) add("firebase")
        }

        return EventInfoImpl(
            services, adjustToken,
            gdprEvent.enabled(), aggregateEvent.enabled()
        )
    }

    /**
     * Only the exact string "1" counts, so "true", " 1" and null all read as off.
     */
    private fun String?.enabled() = "1" == this
}
