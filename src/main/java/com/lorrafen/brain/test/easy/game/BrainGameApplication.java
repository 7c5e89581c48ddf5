/*
 * Silences the log output of each listed library module as soon as the base context is attached,
 * then, when the application initializes, starts the ads module and turns MoPub logging off once
 * that start completes.
 */
package com.lorrafen.brain.test.easy.game;

import android.content.Context;

import com.lorrafen.abtest.log.AbTestLog;
import com.lorrafen.ads.EBAds;
import com.lorrafen.analytics.log.AnalyticsLog;
import com.lorrafen.config.log.ConfigLog;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.crosspromo.log.CrossPromoLog;
import com.lorrafen.lifecycle.log.LifecycleLog;
import com.lorrafen.modules.MultiProcessApplication;
import com.lorrafen.rate.log.RateLog;
import com.lorrafen.web.log.WebLog;
import com.mopub.common.logging.MoPubLog;

import java.util.logging.Level;

public class BrainGameApplication extends MultiProcessApplication {

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // The single Level.OFF value is applied to every module logger below, so changing it
        // switches them all together.
        Level logLevel = Level.OFF;

        ConfigLog.INSTANCE.setLogLevel(logLevel);
        LifecycleLog.INSTANCE.setLogLevel(logLevel);
        AnalyticsLog.INSTANCE.setLogLevel(logLevel);
        AbTestLog.INSTANCE.setLogLevel(logLevel);
        ConsentLog.setLogLevel(logLevel);
        RateLog.INSTANCE.setLogLevel(logLevel);
        CrossPromoLog.INSTANCE.setLogLevel(logLevel);
        WebLog.INSTANCE.setLogLevel(logLevel);
    }

    @Override
    protected void initApplication() {
        // The MoPub level is set only when ads initialization completes; an error leaves it
        // unchanged.
        EBAds.init(this, "YOUR_ADS_APP_ID")
                .doOnComplete(() -> MoPubLog.setLogLevel(MoPubLog.LogLevel.NONE))
                .subscribe();

    }

}
