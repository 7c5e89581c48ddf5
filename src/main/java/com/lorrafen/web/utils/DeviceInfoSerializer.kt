/*
 * Flattens a DeviceInfo into one fixed map of string keys and values and outputs it in two forms.
 * One form adds each entry as a multipart form-data part to a caller's builder, the other builds a
 * JSON object. Both come from asMap, so they carry the same keys. The JSON path registers this
 * object as the Gson adapter for DeviceInfo, so toJsonTree calls back into the override below.
 */
package com.lorrafen.web.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import okhttp3.MultipartBody

class DeviceInfoSerializer(
        private val deviceInfo: DeviceInfo
) : JsonSerializer<DeviceInfo> {

    /**
     * Appends one form part per map entry to the given builder; it neither adds other parts nor
     * builds the body.
     */
    fun serialize(requestBody: MultipartBody.Builder) {
        requestBody.apply {
            val info = asMap(deviceInfo)
            for ((k, v) in info) {
                addFormDataPart(k, v)
            }
        }
    }

    /**
     * A new Gson instance is built on each call; since asMap yields only non-null strings,
     * serializeNulls has no effect on the output.
     */
    fun serialize(): JsonObject {
        val jsonElement = GsonBuilder()
                .registerTypeAdapter(DeviceInfo::class.java, this)
                .serializeNulls()
                .create()
                .toJsonTree(deviceInfo)

        return jsonElement.asJsonObject
    }

    /**
     * Reads the info argument rather than the constructor field, and ignores the type and context.
     */
    override fun serialize(info: DeviceInfo, typeOfSrc: Type, context: JsonSerializationContext)
            : JsonElement {

        return JsonObject()
                .apply {
                    val infoMap = asMap(info)
                    for ((k, v) in infoMap) {
                        addProperty(k, v)
                    }
                }
    }

    /**
     * Every value is a string: null identifiers become empty strings, booleans become "true" or
     * "false", the offset becomes e.g. "5.5", and "source" is always "launch".
     */
    private fun asMap(info: DeviceInfo): Map<String, String> {
        return mapOf(
                "source" to "launch",
                "devicetype" to info.getDeviceType(),
                "device_codename" to info.getDeviceCodename(),
                "device_brand" to info.getDeviceBrand(),
                "device_manufacturer" to info.getDeviceOEM(),
                "device_model" to info.getDeviceModel(),
                "resolution_app" to info.getResolutionApp(),
                "resolution_real" to info.getResolutionReal(),
                "platform" to info.getPlatform(),
                "os_version" to info.getOsVersion(),
                "locale" to info.getLocale().toString(),
                "google_ad_id" to (info.getAdvertisingId() ?: ""),
                "instance_id" to (info.getInstanceId() ?: ""),
                "adid" to (info.getAdjustId() ?: ""),
                "app_id" to info.getAppId(),
                "app_version" to info.getAppVersionName(),
                "limited_ad_tracking" to info.isLimitedAdTracking().toString(),
                "utc_offset" to info.getTimeZoneOffset().toString(),
                "app_version_code" to info.getAppVersionCode(),
                "device_density_code" to info.getDensityCode(),
                "device_density" to info.getDensity(),
                "ads_version" to info.getAdsModuleVersion()
        )
    }

}
