/*
 * Builds the interstitial retry timeout from the server's config file and checks the sequence of
 * waits it hands out, then that reset starts the sequence over. It runs on the plain JVM with no
 * Android runner.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.lorrafen.ads.config.AdsConfig;
import com.lorrafen.ads.config.AdsConfigDeserializerV1;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/** AdRetryTimeout with the server's ads1 block: three retries at the base timeout, then 1.5 times longer up to 60 s. */
public class RetryBackoffTest {

    @Test
    public void retriesBackOffAfterThreeAndResetStartsOver() throws Exception {
        AdsConfig config = new GsonBuilder().registerTypeAdapter(AdsConfig.class, new AdsConfigDeserializerV1()).create()
                .fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/data/config.json"))), AdsConfig.class);
        AdRetryTimeout timeout = new AdRetryTimeout(config.getInterstitialConfig());
        // Each value after the third is the previous one times 1.5, rounded down to whole seconds
        // and capped at 60 s. Traced: 15000 gives 22500, then 22000; that gives 33000, then 49500
        // becomes 49000; 73500 is capped at 60000.
        long[] expected = {15000, 15000, 15000, 22000, 33000, 49000, 60000, 60000};
        for (long next : expected) {
            assertEquals(next, timeout.getNextTimeout());
        }
        timeout.reset();
        assertEquals(15000, timeout.getNextTimeout());
    }
}
