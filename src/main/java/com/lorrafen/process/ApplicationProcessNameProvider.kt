/*
 * Returns Application.getProcessName(), which exists from Android P onward.
 */
package com.lorrafen.process

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.os.Build

internal class ApplicationProcessNameProvider : ProcessNameProvider {

    override val methodName: String = "app"

    @TargetApi(Build.VERSION_CODES.P)
    override fun getProcessName(context: Context, processId: Int): String {
        return Application.getProcessName()
    }
}
