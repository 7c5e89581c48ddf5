/*
 * Loads server events off the calling thread. It waits on the base class's isConnected Single,
 * runs the request on the io scheduler, and maps the payload to events.
 */
package com.lorrafen.analytics.serverevents.web

import android.content.Context
import com.lorrafen.analytics.event.Event
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.web.BaseRequestManager
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.utils.DeviceInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient

internal class ServerEventsRequestManager(
    context: Context,
    connectionManager: ConnectionManager,
    private val deviceInfo: DeviceInfo = DeviceInfo(context),
    private val responseMapper: ServerEventResponseMapper = ServerEventResponseMapper(),
) : BaseRequestManager(context, connectionManager) {

    /**
     * A separate client built from the shared client's settings.
     */
    private val okHttpClient: OkHttpClient = connectionManager.client.newBuilder().build()

    fun loadServerEvents(): Single<List<Event>> {
        return isConnected
            .subscribeOn(Schedulers.io())
            .flatMap {
                ServerEventRequest(okHttpClient, deviceInfo).exec()
            }
            .doOnError {
                AnalyticsLog.e("LoadServerEvents error: ${it.message}")
            }
            .map {
                responseMapper.map(it)
            }
    }
}
