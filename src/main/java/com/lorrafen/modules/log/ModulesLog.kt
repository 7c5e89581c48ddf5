/*
 * Fans a single log level out to the Lorrafen AbTest, Analytics, Config, Consent, CrossPromo,
 * Lifecycle, Rate and Web loggers, then applies it to this aggregate "Modules" logger, so one call
 * sets verbosity everywhere.
 */
package com.lorrafen.modules.log

import com.lorrafen.abtest.log.AbTestLog
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.config.log.ConfigLog
import com.lorrafen.consent.log.ConsentLog
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.lifecycle.log.LifecycleLog
import com.lorrafen.log.BaseLog
import com.lorrafen.rate.log.RateLog
import com.lorrafen.web.log.WebLog

import java.util.logging.Level

object ModulesLog : BaseLog("Modules", "com.lorrafen.modules") {
    override fun setLogLevel(level: Level) {
        AbTestLog.setLogLevel(level)
        AnalyticsLog.setLogLevel(level)
        ConfigLog.setLogLevel(level)
        ConsentLog.setLogLevel(level)
        CrossPromoLog.setLogLevel(level)
        LifecycleLog.setLogLevel(level)
        RateLog.setLogLevel(level)
        WebLog.setLogLevel(level)
        // This logger's own level is applied last, after all eight module loggers.
        super.setLogLevel(level)
    }
}
