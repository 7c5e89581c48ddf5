/*
 * Checks two string rules of ad requests: how keyword pairs are joined into one comma-separated
 * string, and how a bid string is split back into a map.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;

import com.lorrafen.ads.hb.BidUtils;
import com.lorrafen.ads.mopub.MoPubKeywords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The rules of an ad request's keywords and of the bids decoded into its local extras. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestKeywordsTest {

    @Test
    public void keyValueKeywordsAndBidsAreKeptAndJoinedByCommas() {
        MoPubKeywords keywords = new MoPubKeywords();
        keywords.addDefault("modules", "2.15.0");
        keywords.addDefault("tier", "1");
        // Default pairs come first, in the order they were added. A raw string passed to add is
        // kept as it stands. A key and value are joined by a colon. Traced:
        // "modules:2.15.0,tier:1" + ",amzn_b:x1,amznslots:m320x50p2" + ",level:5".
        assertEquals("modules:2.15.0,tier:1,amzn_b:x1,amznslots:m320x50p2,level:5", keywords.createBuilder()
                .add("amzn_b:x1,amznslots:m320x50p2")
                .add("level", "5")
                .build());
    }

    @Test
    public void aBidChunkWithoutColonIsSkipped() {
        // The empty chunk between the two commas has no colon and yields no entry. A chunk is
        // split only at its first colon, so "bm_id:a:b" gives the value "a:b".
        assertEquals(Map.of("bm_pf", "0.5", "bm_id", "a:b"), BidUtils.decodeBid("bm_pf:0.5,,bm_id:a:b"));
    }
}
