/*
 * Looks up the name of the given pid among the running app processes that ActivityManager reports.
 */
package com.lorrafen.process

import android.content.Context

import com.lorrafen.extensions.activityManager

internal class ActivityProcessNameProvider : ProcessNameProvider {

    override val methodName: String = "activity"

    override fun getProcessName(context: Context, processId: Int): String {
        // Gives an empty string when the list is null or no entry matches the pid.
        return context.activityManager.runningAppProcesses
            ?.firstOrNull { processId == it.pid }?.processName
            ?: ""
    }
}
