/*
 * Loads per-event settings from a CSV asset once, when the helper is constructed, and serves them
 * by event name. The init block parses the file on an IO thread, puts each valid row into a
 * concurrent map and collects the names of rows flagged for aggregation into a set. Callers should
 * wait on initCompletable before lookups, because getFor and existsFor see an empty or partial map
 * until parsing ends.
 */
package com.lorrafen.analytics.csv

import android.content.Context
import com.lorrafen.analytics.event.EventInfo
import com.lorrafen.analytics.log.AnalyticsLog
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.SingleSubject
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.csv.CSVFormat

internal const val DEFAULT_EVENTS_FILE: String = "sdk/analytics_events.csv"

/**
 * Helper class used to read Event info data from CSV
 */
class AnalyticsEventInfoHelper(
    private val context: Context,
    private val eventsFilename: String = DEFAULT_EVENTS_FILE
) {

    /**
     * Completes on the main thread after parsing, or errors if the asset cannot be opened or
     * parsed.
     */
    val initCompletable: CompletableSubject = CompletableSubject.create()
    /**
     * Emits the aggregated event names once parsing finishes, and errors together with
     * initCompletable on failure.
     */
    val aggregatorEventsSubject = SingleSubject.create<Set<String>>()
    private val eventInfoMap = ConcurrentHashMap<String, EventInfo>()

    init {
        Completable.fromAction { parseCSV() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { initCompletable.onComplete() }
            .doOnError { throwable ->
                aggregatorEventsSubject.onError(throwable)
                initCompletable.onError(throwable)
            }
            .subscribe()
    }

    @Throws(IOException::class)
    private fun parseCSV() {
        val inputStream = context.assets.open(eventsFilename)

        // The file's first record is skipped as a header, and columns are read by position under
        // the enum constant names, so the column order in the file must match
        // AnalyticsEventHeaders.
        val csvFormat = CSVFormat.EXCEL
            .withDelimiter(',')
            .withFirstRecordAsHeader()
            .withHeader(AnalyticsEventHeaders::class.java)
        val csvParser = csvFormat.parse(InputStreamReader(inputStream))
        val aggregatorEventSet = mutableSetOf<String>()
        for (record in csvParser) {
            val eventName = record[AnalyticsEventHeaders.EVENT_NAME]
            val eventInfo = AnalyticsEventInfoMapper.map(record)
            // Rows with a blank name are logged and skipped, and a repeated name overwrites the
            // earlier row.
            if (eventName.isNullOrEmpty() || eventInfo == null) {
                AnalyticsLog.w("Invalid csv record: $record")
                continue
            }

            // Put to map
            eventInfoMap[eventName] = eventInfo

            // Add aggregator event
            if (eventInfo.aggregate) {
                aggregatorEventSet.add(eventName)
            }
        }
        csvParser.close()
        // Emitted from the IO thread, before initCompletable completes on the main thread.
        aggregatorEventsSubject.onSuccess(aggregatorEventSet)
    }

    /**
     * Find EventInfo for name.
     */
    fun getFor(eventName: String): EventInfo? =
        eventInfoMap[eventName]

    /**
     * Check if exists EventInfo for name.
     */
    fun existsFor(eventName: String): Boolean =
        eventInfoMap.containsKey(eventName)
}
