package com.lorrafen.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri

/**
 * The market scheme only resolves when a store app handles it; otherwise the https form is opened
 * in a browser.
 */
private const val MARKET_APP_DETAILS_ID = "market://details?id="
private const val MARKET_WEB_DETAILS_ID = "https://play.google.com/store/apps/details?id="

/**
 * Open own application in Play Store.
 */
fun Context.openAppInPlayStore(packageName: String = this.packageName) {
    // Check if the Google Play app is enabled on the user's device, and open
    // the link.
    if (!openLink(MARKET_APP_DETAILS_ID + packageName)) {
        // If the Google Play app is not enabled, open a link to the
        // Google Play content in a browser.
        openLink(MARKET_WEB_DETAILS_ID + packageName)
    }
}

/**
 * Open link in browser.
 */
fun Context.openLink(link: String): Boolean {
    // NEW_TASK lets this start from a non-activity Context such as the application.
    val linkIntent = Intent(Intent.ACTION_VIEW)
    linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    linkIntent.data = Uri.parse(link)
    // Resolving first avoids ActivityNotFoundException. A false result lets the caller try a
    // fallback, as openAppInPlayStore does with the web URL.
    val resolveInfo = linkIntent.resolveActivity(packageManager)

    return if (resolveInfo != null) {
        startActivity(linkIntent)
        true
    } else {
        false
    }
}
