package com.lorrafen.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.lorrafen.base.R
import kotlin.system.exitProcess

private const val UNKNOWN: String = "unknown"

/**
 * Restart working application.
 */
fun Context.restartApplication() {
    val intent = packageManager.getLaunchIntentForPackage(packageName)
    intent?.let {
        // CLEAR_TASK only works together with NEW_TASK; it drops the old task so the launch
        // activity starts fresh.
        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(it)
    }

    // The process is killed even when there is no launch intent, so the app then just closes.
    Process.killProcess(Process.myPid())
    // Reached only if killProcess has not yet ended the process.
    exitProcess(0)
}

/**
 * Checks if app in debug mode.
 */
val Context.debug: Boolean
    get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/**
 * Defines App version name or 'unknown' label.
 */
val Context.versionName: String
    get() = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        UNKNOWN
    }

/**
 * Defines App version code string.
 */
val Context.versionCode: String
    get() = try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the code is a long that also carries the major version bits.
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }
    } catch (e: PackageManager.NameNotFoundException) {
        UNKNOWN
    }

/**
 * Defined App name or 'unknown' label.
 */
val Context.name: String
    get() = try {
        val applicationInfo =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // labelRes is 0 when the label is a literal string; getString then throws and "unknown" is
        // returned.
        resources.getString(applicationInfo.labelRes)
    } catch (e: Exception) {
        UNKNOWN
    }

/**
 * Returns true if exact application with defined package name is installed on device.
 */
fun Context.isApplicationInstalled(packageName: String): Boolean {
    return try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Gets a meta data tag with defined name.
 */
fun Context.getMetaData(key: String?): String? {
    return try {
        val applicationInfo = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
        // metaData is null when the manifest declares none; the resulting exception is caught and
        // null is returned.
        applicationInfo.metaData.getString(key)
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns true if app is on tablet.
 */
fun Context.isTablet(): Boolean = resources.getBoolean(R.bool.is_tablet)
