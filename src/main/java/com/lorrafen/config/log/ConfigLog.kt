/*
 * Provides the config module's logger by passing two fixed strings to BaseLog.
 */
package com.lorrafen.config.log

import com.lorrafen.log.BaseLog

internal object ConfigLog : BaseLog("ConfigModule", "com.lorrafen.config")
