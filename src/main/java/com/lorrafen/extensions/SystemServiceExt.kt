package com.lorrafen.extensions

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.view.WindowManager

/**
 * Gets [WindowManager] if exists.
 */
val Context.windowManager: WindowManager?
    get() = getSystemService(Context.WINDOW_SERVICE) as? WindowManager

/**
 * Gets [PowerManager] if exists.
 */
val Context.powerManager: PowerManager?
    get() = getSystemService(Context.POWER_SERVICE) as? PowerManager

/**
 * Gets [KeyguardManager] if exists.
 */
val Context.keyguardManager: KeyguardManager?
    get() = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager

/**
 * Gets [ConnectivityManager].
 */
val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
/**
 * Gets [ActivityManager].
 */
val Context.activityManager: ActivityManager
    get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
