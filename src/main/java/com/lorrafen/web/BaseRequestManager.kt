package com.lorrafen.web

import android.content.Context
import com.lorrafen.web.log.WebLog
import io.reactivex.Single

/**
 * Parameter name for network request action.
 */
private const val PARAM_ACTION = "action"

/**
 * Parameter name for determining is the user old.
 */
private const val PARAM_IS_OLD_USER = "is_old_user"

open class BaseRequestManager protected constructor(@JvmField protected val context: Context,
                                                    @JvmField protected val connectionManager: ConnectionManager) {

    /**
     * Sent as is_old_user. It is false unless set.
     */
    var oldUser: Boolean = false

    /**
     * Checks device has internet connection.
     *
     * @return Single representing internet connection state
     */
    protected val isConnected: Single<Boolean>
        get() = Single.just(connectionManager.isNetworkAvailable)
                .doOnSuccess { b -> if (!b) WebLog.d("No Internet connection") }

    /**
     * @return Single containing base request params:
     * [PARAM_ACTION]
     * [PARAM_IS_OLD_USER]
     */
    protected fun prepareBaseRequestParams(action: String): Single<Map<String, String>> {
        val map = mutableMapOf<String, String>()
        map[PARAM_ACTION] = action
        // Encoded as "1" or "0", not "true" or "false".
        map[PARAM_IS_OLD_USER] = if (oldUser) "1" else "0"

        // The params are fixed when this method runs, not when the Single is subscribed, so later
        // changes to oldUser are not seen.
        return Single.just(map)
    }
}
