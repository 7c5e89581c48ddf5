/*
 * Builds the header from the default locale list, in the device's order of preference.
 */
package com.lorrafen.web.utils

import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Builds a language header from the device locales, like:
 * "en_US, ru;q=0.9, de;q=0.8"
 */
object HeaderUtils {

    val languageHeader: String
        get() {
            val localeList = LocaleListCompat.getDefault()
            // The first locale keeps its region; later ones use only the language.
            val builder = StringBuilder(localeList[0].toString())

            // The cap of nine locales takes the weights from q=0.9 at index 1 down to q=0.2 at
            // index 8; Locale.US keeps the decimal separator a dot.
            val maxLocales = Math.min(localeList.size(), 9)
            for (i in 1 until maxLocales) {
                val headerToAdd = String.format(Locale.US, ", %s;q=%.1f",
                        localeList[i].language,
                        1 - i * 0.1f)
                builder.append(headerToAdd)
            }
            return builder.toString()
        }
}
