/*
 * Gets the current process name by reflectively calling the static
 * ActivityThread.currentProcessName.
 */
package com.lorrafen.process

import android.content.Context

internal class ActivityThreadProcessNameProvider : ProcessNameProvider {

    override val methodName: String = "activity_thread"

    @Suppress("PrivateApi")
    override fun getProcessName(context: Context, processId: Int): String {
        // Both arguments are ignored, and any reflection or cast failure is thrown to the caller.
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentProcessName")
            .invoke(null) as String
    }
}
