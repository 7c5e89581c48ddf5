/*
 * Loads the bundled default config from app assets, picking a file named after the partner, with a
 * _tablet suffix on tablets. Construction checks that the asset exists. If it is missing or the
 * check throws, it logs a priority error, which also goes to Crashlytics when an instance exists.
 * ensureDefaultConfig reads the file, strips newlines, turns hex digit pairs into characters,
 * Base64-decodes that text and returns the bytes as a String.
 */
package com.lorrafen.config

import android.content.Context
import android.util.Base64
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.lorrafen.config.log.ConfigLog
import com.lorrafen.extensions.isNotNullOrEmpty
import com.lorrafen.extensions.isTablet
import com.lorrafen.extensions.readAndClose
import com.lorrafen.web.utils.HostUtils
import io.reactivex.Single
import java.io.File

internal class ConfigDefault(private val context: Context) {

    private val defaultConfigFilename: String

    init {
        defaultConfigFilename = if (context.isTablet()) {
            "${HostUtils.getPartnerName(context)}_tablet"
        } else {
            HostUtils.getPartnerName(context)
        }
        checkDefaultConfigExists()
    }

    private fun checkDefaultConfigExists() {
        try {
            if (!isAssetsFileExists(defaultConfigFilename)) {
                logPriorityError("Default config is missing")
            }
        } catch (e: Exception) {
            logPriorityError("Default config check error")
        }
    }

    fun ensureDefaultConfig(): Single<String> {
        ConfigLog.v("Default config read from $defaultConfigFilename")
        return Single.just(defaultConfigFilename)
            .filter { isAssetsFileExists(it) }
            .toSingle()
            .map {
                readFileFromAssets()
            }
            .map { hexToAscii(it) }
            .map { Base64.decode(it, Base64.DEFAULT) }
            .map { String(it) }
    }

    /**
     * Each two hex digits become one char, for example "4142" gives "AB"; an odd length makes
     * substring throw.
     */
    private fun hexToAscii(hexStr: String): String {
        val output = StringBuilder()
        var i = 0
        while (i < hexStr.length) {
            val str = hexStr.substring(i, i + 2)
            output.append(str.toInt(16).toChar())
            i += 2
        }

        return output.toString()
    }

    private fun isAssetsFileExists(filename: String): Boolean {
        val file = File(filename)
        // Lists the parent folder, or the assets root when the name has no path, and looks for an
        // exact name match.
        val fileName = context.assets.list(file.parent ?: "")
            ?.find { it == file.name }

        return fileName.isNotNullOrEmpty()
    }

    private fun readFileFromAssets(): String {
        val stream = context.assets.open(defaultConfigFilename)
        // Newlines are removed so the hex decoder sees only digit pairs.
        return stream.readAndClose().replace("\n", "")
    }

    private fun logPriorityError(msg: String) {
        ConfigLog.e(msg)
        if (Crashlytics.getInstance() != null) {
            Crashlytics.log(Log.ERROR, "ConfigModule", msg)
        }
    }
}
