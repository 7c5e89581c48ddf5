/*
 * Builds the server URLs for the running app from its package name and debug flag. getPartnerName
 * maps the package to a partner slug, and getDomainName builds the API host from that slug.
 * getHostUrl adds the scheme to that host unless a system property replaces it, and the consent
 * and API URLs append fixed paths to the result.
 */
package com.lorrafen.web.utils

import android.content.Context
import com.lorrafen.extensions.debug

object HostUtils {

    @JvmStatic
    fun getUrlStore(context: Context): String {
        // This URL alone ignores both the partner and the host override; debug builds get the test
        // validator.
        return if (context.debug) {
            "https://test-store.vendor.example/validator"
        } else {
            "https://store.vendor.example/validator"
        }
    }

    @JvmStatic
    fun getUrlConsent(context: Context): String {
        return getHostUrl(context) + "/api.php/gdpr"
    }

    @JvmStatic
    fun getUrlApi(context: Context): String {
        return getHostUrl(context) + "/api.php"
    }

    private fun getHostUrl(context: Context): String {
        // The JVM property lorrafen.server, when set, replaces the host (the local server replacement).
        return System.getProperty("lorrafen.server") ?: ("https://" + getDomainName(context))
    }

    @JvmStatic
    fun getDomainName(context: Context): String {
        val partner = getPartnerName(context)
        // Debug builds insert "-test" before "-android" in the host name.
        return if (context.debug) {
            "api-$partner-test-android.vendor.example"
        } else {
            "api-$partner-android.vendor.example"
        }
    }

    @JvmStatic
    fun getPartnerName(context: Context): String {
        // Matches the exact package name; any package not listed, including one with an added
        // suffix, gets "sample".
        return when (context.packageName) {
            "com.lorrafen.differences" -> "differences"
            "com.lorrafen.make.music" -> "groovepad"
            "com.lorrafen.nonogram" -> "nonogram"
            "com.lorrafen.pixel.art.build" -> "pixelartbuild"
            "com.europosit.pixelcoloring" -> "colorbox"
            "com.lorrafen.sudoku.android" -> "sudoku"
            "com.lorrafen.jigsaw.puzzles" -> "puzzles"
            "com.lorrafen.chamy" -> "chamy"
            "com.lorrafen.word.search" -> "wordsearch"
            "com.agminstruments.drumpadmachine" -> "dpm"
            "com.lorrafen.block.puzzle.games" -> "blockudoku"
            "com.lorrafen.brain.test.easy.game" -> "braingame"
            "com.lorrafen.poly.art" -> "polyart"
            else -> "sample"
        }
    }

}
