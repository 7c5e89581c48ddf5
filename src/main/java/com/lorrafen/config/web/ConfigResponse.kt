/*
 * Holds the consent versions and raw config text from a config server reply.
 */
package com.lorrafen.config.web

class ConfigResponse internal constructor(
        val privacyPolicyVersion: String = "",
        val termsVersion: String = "",
        val config: String = ""
) {

    /**
     * True only when both versions are non-empty, so the default empty strings never count.
     */
    val hasGdprVersion: Boolean
        get() = privacyPolicyVersion.isNotEmpty() && termsVersion.isNotEmpty()

    override fun toString(): String {
        return "ConfigResponse(privacyPolicyVersion=$privacyPolicyVersion, termsVersion=$termsVersion, config='$config')"
    }

}
