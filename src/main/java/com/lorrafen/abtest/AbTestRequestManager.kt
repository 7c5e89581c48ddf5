/*
 * Sends the ab_apply request that carries A/B groups. The request waits for identification to
 * complete and then for the connection check. It then builds base request parameters on the io
 * scheduler, adds the prefixed groups and executes a string request. The response string goes to
 * the caller's listener, and failures are retried under RetryWithRule.
 */
package com.lorrafen.abtest

import android.content.Context
import com.lorrafen.abtest.log.AbTestLog
import com.lorrafen.rx.RetryWithRule
import com.lorrafen.web.BaseRequestManager
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.identification.Identification
import com.lorrafen.web.request.StringRequest
import com.lorrafen.web.utils.DeviceInfo
import com.lorrafen.web.utils.DeviceInfoSerializer
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

private const val ACTION_AB_APPLY: String = "ab_apply"

/**
 * Prepended to each test name, so {color=B} is sent as {ab_color=B}.
 */
private const val AB_TEST_PREFIX = "ab_"

class AbTestRequestManager(
    context: Context,
    connectionManager: ConnectionManager
) : BaseRequestManager(context, connectionManager) {

    private val deviceInfoSerializer = DeviceInfoSerializer(DeviceInfo(context))

    /**
     * The groups are copied into prefixed keys at call time, so later changes to the caller's map
     * do not affect this request.
     */
    fun sendDivergentAbGroups(groups: Map<String, String>, requestListener: (String) -> Unit) {
        val data: Map<String, String> = groups
                .mapKeys { "$AB_TEST_PREFIX${it.key}" }

        // The subscription is not returned, so callers can neither cancel the request nor observe
        // its failure.
        Identification.getInstance()
                .asIdentificationCompletable()
                .doOnComplete { AbTestLog.d("Identification. One of required IDs received") }
                .andThen(sendAbGroupRequest(data, requestListener))
                .subscribe()
    }

    private fun sendAbGroupRequest(data: Map<String, String>, requestListener: (String) -> Unit): Completable {
        return isConnected
                .observeOn(Schedulers.io())
                .flatMap { prepareBaseRequestParams(ACTION_AB_APPLY) }
                .map { it + data }
                .flatMap { StringRequest(context, connectionManager.client, deviceInfoSerializer).exec(it) }
                .doOnSuccess { requestListener(it) }
                .retryWhen(object : RetryWithRule() {
                    // Called before each scheduled retry with its delay in seconds, and used here
                    // only for logging.
                    override fun willScheduleRetry(seconds: Int) {
                        AbTestLog.d("AbGroup request: Retry in $seconds(s)")
                    }
                })
                .ignoreElement()
    }

}
