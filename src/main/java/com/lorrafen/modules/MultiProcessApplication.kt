/*
 * Detects once per process whether it is the app's main process, and caches the answer in a
 * three-state AtomicInteger. In the main process, onCreate starts Modules and then the subclass
 * hook. Other processes, such as "pkg:remote", run neither.
 */
package com.lorrafen.modules

import android.content.Context
import android.os.Process
import androidx.multidex.MultiDexApplication
import com.lorrafen.process.ProcessNameProviderFactory
import java.util.concurrent.atomic.AtomicInteger

abstract class MultiProcessApplication : MultiDexApplication() {

    companion object {

        /**
         * 0 means not yet checked, 1 means main process, and -1 means another process.
         */
        private val isMainProcess = AtomicInteger(0)

        @Synchronized
        fun isMainProcess(context: Context): Boolean {
            if (isMainProcess.get() == 0) {
                isMainProcess.set(if (isMainProcessInternal(context)) 1 else -1)
            }

            return isMainProcess.get() == 1
        }

        private fun isMainProcessInternal(context: Context): Boolean {
            val targetPackageName = context.applicationInfo.packageName
            val pid = Process.myPid()

            // Providers are tried in order, and the first non-empty name decides. For example,
            // with package "a.b", the name "a.b:sync" gives false. A provider that throws or
            // returns an empty name is skipped.
            for (provider in ProcessNameProviderFactory.getProviders()) {
                try {
                    val processName = provider.getProcessName(context, pid)
                    if (processName.isNotEmpty()) {
                        return processName == targetPackageName
                    }
                } catch (ignored: Exception) {
                }
            }

            // no provider reported a process name: treat it as the main process
            return true
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (isMainProcess(this)) {
            Modules.initialize(this)
            // Runs after Modules.initialize, so subclasses can rely on the modules being ready.
            initApplication()
        }
    }

    protected abstract fun initApplication()
}
