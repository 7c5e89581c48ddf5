/*
 * Builds a new list of process-name strategies on each call, in a fixed order.
 */
package com.lorrafen.process

import android.os.Build

internal object ProcessNameProviderFactory {

    fun getProviders(): List<ProcessNameProvider> {
        val providers: MutableList<ProcessNameProvider> = mutableListOf()

        // Android P and later get four entries with the Application API first; older versions get
        // three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            providers.add(ApplicationProcessNameProvider())
        }
        providers.add(ActivityThreadProcessNameProvider())
        providers.add(CmdProcessNameProvider())
        providers.add(ActivityProcessNameProvider())
        return providers
    }
}
