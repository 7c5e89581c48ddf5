/*
 * Module-wide logger built on BaseLog with this module's name and package.
 */
package com.lorrafen.analytics.log

import com.lorrafen.log.BaseLog

internal object AnalyticsLog :
    BaseLog("AnalyticsModule", "com.lorrafen.analytics")
