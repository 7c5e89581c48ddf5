/*
 * Gathers device, display, locale and app facts for a launch request, mostly read once while the
 * object is built. Four values start as null or false: the advertising ID, the instance ID, the
 * adjust ID and the limited-tracking flag. The subscriptions started in init write them later, so
 * the getters return whatever has arrived by the time they are called. DeviceInfoSerializer reads
 * every getter and turns the values into string key-value pairs.
 */
package com.lorrafen.web.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import com.lorrafen.extensions.resolutionApp as deviceResolutionApp
import com.lorrafen.extensions.resolutionReal as deviceResolutionReal
import com.lorrafen.extensions.versionCode
import com.lorrafen.extensions.versionName
import com.lorrafen.web.R
import com.lorrafen.web.identification.Identification
import com.lorrafen.web.log.WebLog
import java.util.Locale
import java.util.TimeZone

/**
 * Reported for an unreadable resolution or density.
 */
private const val UNKNOWN = "unknown"

/**
 * Device and app data for the launch request. Identifiers are filled in asynchronously.
 */
class DeviceInfo(context: Context) {

    private val deviceType: String = context.getString(R.string.device_type)
    private val deviceCodename: String = Build.DEVICE
    private val deviceBrand: String = Build.BRAND
    private val deviceOEM: String = Build.MANUFACTURER
    private val deviceModel: String = Build.MODEL
    private val platform: String = "android"
    private val osVersion: String = Build.VERSION.RELEASE
    private val locale: Locale = Locale.getDefault()
    private var advertisingId: String? = null
    private var instanceId: String? = null
    private var adjustId: String? = null
    private val appId: String = context.packageName
    private val bundleId: String = context.packageName
    private val appVersionName: String = context.versionName
    private val appVersionCode: String = context.versionCode
    private val resolutionApp: String = getResolutionApp(context)
    private val resolutionReal: String = getResolutionReal(context)
    private val densityCode: String = getDeviceDensityCode(context)
    private val density: String = getDeviceDensity(context).toString()
    /**
     * Converts the raw offset from milliseconds to hours, e.g. 19,800,000 / 3,600,000 = 5.5; the
     * raw offset leaves out daylight-saving shifts.
     */
    private val timeZoneOffset: Float = TimeZone.getDefault().rawOffset / (1000.toFloat() * 60 * 60)
    /**
     * Stays false until the ad info source succeeds.
     */
    private var isLimitedAdTracking: Boolean = false

    /**
     * Runs after all the property initializers above, so the context-derived fields are already
     * set; each call subscribes at once and sets its field only on success, otherwise leaving null
     * or false.
     */
    init {
        updateAdvertisingId()
        updateAdInfo()
        updateFirebaseInstanceId()
        updateAdjustId()
    }

    fun getDeviceType(): String {
        return deviceType
    }

    fun getDeviceCodename(): String {
        return deviceCodename
    }

    fun getDeviceBrand(): String {
        return deviceBrand
    }

    fun getDeviceOEM(): String {
        return deviceOEM
    }

    fun getDeviceModel(): String {
        return deviceModel
    }

    fun getPlatform(): String {
        return platform
    }

    fun getOsVersion(): String {
        return osVersion
    }

    fun getLocale(): Locale {
        return locale
    }

    fun getAdvertisingId(): String? {
        return advertisingId
    }

    fun getInstanceId(): String? {
        return instanceId
    }

    fun getAppId(): String {
        return appId
    }

    fun getBundleId(): String {
        return bundleId
    }

    fun getAppVersionName(): String {
        return appVersionName
    }

    fun getAppVersionCode(): String {
        return appVersionCode
    }

    fun getResolutionApp(): String {
        return resolutionApp
    }

    fun getResolutionReal(): String {
        return resolutionReal
    }

    fun getDensityCode(): String {
        return densityCode
    }

    fun getDensity(): String {
        return density
    }

    fun getAdjustId(): String? {
        return adjustId
    }

    fun getTimeZoneOffset(): Float {
        return timeZoneOffset
    }

    fun isLimitedAdTracking(): Boolean {
        return isLimitedAdTracking
    }

    /**
     * The result is not cached: every call reads the ads module's VERSION_NAME through reflection,
     * so each serialization repeats the lookup. If the class or field can't be loaded or read, the
     * error is logged and a fixed fallback string is returned.
     */
    fun getAdsModuleVersion(): String {
        try {
            val adsBuildConfig = Class.forName("com.lorrafen.ads.BuildConfig")
            return adsBuildConfig.getField("VERSION_NAME").get(adsBuildConfig.newInstance()).toString()
        } catch (t: Exception) {
            WebLog.e("Error on getAdsModuleVersion via reflection " + t.localizedMessage)
            return "2.15.4"
        }

    }

    private fun getResolutionApp(context: Context): String {
        // Formats the size as width x height, e.g. 1080x2340; a null size from the extension gives
        // "unknown".
        return context.deviceResolutionApp?.let { "${it.x}x${it.y}" } ?: UNKNOWN
    }

    private fun getResolutionReal(context: Context): String {
        return context.deviceResolutionReal?.let { "${it.x}x${it.y}" } ?: UNKNOWN
    }

    private fun getDeviceDensity(context: Context): Int {
        // Raw dots-per-inch value, e.g. 480; density stores it as its decimal string "480".
        return context.resources.displayMetrics.densityDpi
    }

    /**
     * Provide densityDpi code in current sdk format. Return "unknown" in other cases.
     *
     * @return - density code.
     */
    private fun getDeviceDensityCode(context: Context): String {
        // Only the listed buckets get a code, e.g. 480 gives XXHDPI; a value in between, such as
        // 420, falls through to "unknown".
        return when (getDeviceDensity(context)) {
            DisplayMetrics.DENSITY_LOW -> "LDPI"
            DisplayMetrics.DENSITY_MEDIUM -> "MDPI"
            DisplayMetrics.DENSITY_TV -> "TV"
            DisplayMetrics.DENSITY_HIGH -> "HDPI"
            DisplayMetrics.DENSITY_XHIGH -> "XHDPI"
            DisplayMetrics.DENSITY_XXHIGH -> "XXHDPI"
            DisplayMetrics.DENSITY_XXXHIGH -> "XXXHDPI"
            else -> UNKNOWN
        }
    }

    private fun updateAdvertisingId() {
        // Sets advertisingId in the success callback; until then getAdvertisingId returns null.
        Identification.getInstance().googleAdId
            .doOnSuccess { advId -> advertisingId = advId }
            .subscribe()
    }

    private fun updateAdInfo() {
        Identification.getInstance().adInfo
            .doOnSuccess { adInfo -> isLimitedAdTracking = adInfo.isLimitAdTrackingEnabled() }
            .subscribe()
    }

    private fun updateFirebaseInstanceId() {
        Identification.getInstance().firebaseInstanceId
            .doOnSuccess { instanceId -> this.instanceId = instanceId }
            .subscribe()
    }

    private fun updateAdjustId() {
        Identification.getInstance().adjustId
            .doOnSuccess { adjustId -> this.adjustId = adjustId }
            .subscribe()
    }
}
