/*
 * Fires the tracking requests for a campaign's impression and click URLs through
 * CrossPromoRequestManager and reports each outcome via logCrossPromoTrackStatus. The Google ad id
 * arrives asynchronously into gpsAdId, so requests built before it arrives go out without the
 * gps_adid parameter. Impressions are fire-and-forget, while clicks return a Single the caller
 * must subscribe to.
 */
package com.lorrafen.crosspromo.analytics

import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.web.CrossPromoRequestManager

import io.reactivex.Single

private const val HEADER_LOCATION = "Location"
private const val QUERY_PARAM_ADID = "?gps_adid="
private const val CODE_NO_RUNTIME_ERROR = 0
private const val CODE_RUNTIME_ERROR = -1

internal class CrossPromoTracker(
    private val logger: CrossPromoLogger,
    googleAdIdObservable: Single<String>,
    private val requestManager: CrossPromoRequestManager
) {

    /**
     * Null until the ad-id Single succeeds; an empty id is treated like a missing one.
     */
    private var gpsAdId: String? = null

    init {
        googleAdIdObservable
            .doOnSuccess {
                gpsAdId = it
                CrossPromoLog.v("ImpressionTracker GPSAdId = $it")
            }
            .subscribe()
    }

    fun trackImpression(campaign: Campaign) {
        val url = with(StringBuilder()) {
            append(campaign.impressionUrl)
            // A URL U with ad id abc becomes U?gps_adid=abc; with no id, U is sent unchanged.
            if (!gpsAdId.isNullOrEmpty()) {
                append(QUERY_PARAM_ADID)
                append(gpsAdId)
            }
            toString()
        }
        requestManager.sendRequest(url)
            .doOnSuccess { response ->
                if (response.body() != null) {
                    // The body is closed once the status is read, since only the code is used.
                    response.close()
                }
                logger.logCrossPromoTrackStatus(campaign, response.code(), CODE_NO_RUNTIME_ERROR)
            }
            .doOnError {
                CrossPromoLog.e("Error on trackImpression${it.localizedMessage}")
                // A failed request reports -1 as both status and error code.
                logger.logCrossPromoTrackStatus(campaign, CODE_RUNTIME_ERROR, CODE_RUNTIME_ERROR)
            }
            .subscribe()
    }

    fun trackClick(campaign: Campaign): Single<String> {
        val url = with(StringBuilder()) {
            append(campaign.clickUrl)
            if (!gpsAdId.isNullOrEmpty()) {
                append(QUERY_PARAM_ADID)
                append(gpsAdId)
            }

            toString()
        }
        // Nothing runs until the caller subscribes; the success value is the Location header, or
        // an empty string when that header is absent.
        return requestManager.sendRequest(url)
            .doOnSuccess { response ->
                if (response.body() != null) {
                    response.close()
                }
                logger.logCrossPromoTrackStatus(campaign, response.code(), CODE_NO_RUNTIME_ERROR)
            }
            .map { response -> response.header(HEADER_LOCATION, "") as String }
            .doOnError {
                CrossPromoLog.e("Error on trackImpression${it.localizedMessage}")
                logger.logCrossPromoTrackStatus(campaign, CODE_RUNTIME_ERROR, CODE_RUNTIME_ERROR)
            }
    }
}
