/*
 * Reads a process name from /proc/<pid>/cmdline, keeping characters only up to the first NUL
 * separator.
 */
package com.lorrafen.process

import android.content.Context

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

internal class CmdProcessNameProvider : ProcessNameProvider {

    override val methodName: String = "cmd"

    override fun getProcessName(context: Context, processId: Int): String {
        val cmdline = BufferedReader(InputStreamReader(FileInputStream("/proc/$processId/cmdline")))
        val builder = StringBuilder()

        var read = cmdline.read()
        // read() returns -1 at end of stream and 0 at a NUL; both stop the loop, so
        // "com.app:sync\0arg" yields "com.app:sync".
        while (read > 0) {
            builder.append(read.toChar())
            read = cmdline.read()
        }
        cmdline.close()
        return builder.toString()
    }
}
