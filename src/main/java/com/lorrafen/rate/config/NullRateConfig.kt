/*
 * Fallback config that is disabled with every number zero; its start and interval of zero make
 * needToShowRateDialog return false at its first check.
 */
package com.lorrafen.rate.config

internal class NullRateConfig : RateConfig {

    override val interval: Int = 0
    override val isEnabled: Boolean = false
    override val limit: Int = 0
    override val start: Int = 0
    override val version: Int = 0
    override val title: String = ""
    override val message: String = ""
    override val ok: String = ""
    override val cancel: String = ""
}
