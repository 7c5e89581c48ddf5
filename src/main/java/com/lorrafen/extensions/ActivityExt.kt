/*
 * Builds explicit intents for a reified activity type and starts them from an Activity or any
 * Context. Both launch helpers create the intent through newIntent, run the caller's init block on
 * it to add extras or flags, and pass the options bundle only on API 16 and up.
 */
package com.lorrafen.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Starts a new activity.
 */
inline fun <reified T : Activity> Activity.launchActivity(
    requestCode: Int = -1,
    options: Bundle? = null,
    init: Intent.() -> Unit = {}
) {
    val intent = newIntent<T>(this)
    init(intent)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // With the default requestCode of -1, startActivityForResult returns no result, so this
        // acts as a plain start.
        startActivityForResult(intent, requestCode, options)
    } else {
        startActivityForResult(intent, requestCode)
    }
}

/**
 * Starts a new activity.
 */
inline fun <reified T : Activity> Context.launchActivity(
    options: Bundle? = null,
    init: Intent.() -> Unit = {}
) {
    val intent = newIntent<T>(this)
    init(intent)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        startActivity(intent, options)
    } else {
        startActivity(intent)
    }
}

/**
 * Creates new intent for desired activity.
 */
inline fun <reified T : Activity> newIntent(context: Context): Intent {
    return Intent(context, T::class.java)
}
