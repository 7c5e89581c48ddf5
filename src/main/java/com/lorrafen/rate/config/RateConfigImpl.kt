/*
 * Gson-bound rate config whose field initializers are the defaults for absent JSON keys;
 * @SerializedName maps JSON keys to fields, for example "ver" to version.
 */
package com.lorrafen.rate.config

import com.google.gson.annotations.SerializedName

internal class RateConfigImpl : RateConfig {

    /**
     * Kept as a number: only 1 enables the dialog, so 0, 2 or a missing key all leave isEnabled
     * false.
     */
    @SerializedName("enabled")
    private var enabled = 0

    @SerializedName("start")
    override val start: Int = 1

    @SerializedName("interval")
    override val interval: Int = 10

    @SerializedName("limit")
    override val limit: Int = 3

    @SerializedName("ver")
    override val version: Int = 1

    @SerializedName("title")
    override val title: String = "Hello"

    @SerializedName("message")
    override val message: String = "Do you like our app?"

    @SerializedName("ok")
    override val ok: String = "Yes, Rate it!"

    @SerializedName("cancel")
    override val cancel: String = "Cancel"

    override val isEnabled: Boolean
        get() = enabled == 1

    /**
     * RateSettingsImpl logs this string when start or interval is not positive, so it shows every
     * field, including the raw enabled number.
     */
    override fun toString(): String {
        return "RateConfigImpl(" +
                "enabled=$enabled, " +
                "start=$start, " +
                "interval=$interval, " +
                "limit=$limit, " +
                "version=$version, " +
                "title='$title', " +
                "message='$message', " +
                "ok='$ok', " +
                "cancel='$cancel'" +
                ")"
    }

}
