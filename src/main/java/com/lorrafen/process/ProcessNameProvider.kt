/*
 * Strategy contract: methodName labels the technique, and getProcessName resolves the name for a
 * pid.
 */
package com.lorrafen.process

import android.content.Context

internal interface ProcessNameProvider {
    val methodName: String
    fun getProcessName(context: Context, processId: Int): String
}
