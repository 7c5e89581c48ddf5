package com.lorrafen.process

import android.content.Context

import com.lorrafen.extensions.getActivityManager

internal class ActivityProcessNameProvider : ProcessNameProvider {

    override val methodName: String = "activity"

    override fun getProcessName(context: Context, processId: Int): String {
        // Yields an empty string when the process list is null or no entry has this pid.
        return context.getActivityManager().runningAppProcesses
            ?.firstOrNull { processId == it.pid }?.processName
            ?: ""
    }
}
