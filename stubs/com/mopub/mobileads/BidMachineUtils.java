// Stand-in for the BidMachine MoPub adapter's BidMachineUtils (not served): turns the targeting
// a BidMachine auction gives into a MoPub keyword string.
package com.mopub.mobileads;

import java.util.Map;

public class BidMachineUtils {

    /**
     * {bm_pf=0.35, bm_id=x} gives "bm_pf:0.35,bm_id:x".
     */
    public static String toMopubKeywords(Map<String, String> targeting) {
        final StringBuilder keywords = new StringBuilder();
        for (Map.Entry<String, String> entry : targeting.entrySet()) {
            if (keywords.length() > 0) {
                keywords.append(',');
            }
            keywords.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return keywords.toString();
    }
}
