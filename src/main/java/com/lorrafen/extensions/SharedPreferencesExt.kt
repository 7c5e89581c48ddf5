package com.lorrafen.extensions

import android.content.Context
import android.content.SharedPreferences

/**
 * Extension to get access to certain Shared Preference
 */
fun Context.prefs(name: String): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
