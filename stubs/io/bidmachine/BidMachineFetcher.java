// Stand-in for the BidMachine SDK's BidMachineFetcher (not served): turns a request's auction
// result into the keywords MoPub targets on: bm_id (the result id) and bm_pf (its price, two
// decimals); null when the request has no result. Prints what it was asked.
package io.bidmachine;

import io.bidmachine.models.AuctionResult;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BidMachineFetcher {

    public static Map<String, String> fetch(AdRequest<?> adRequest) {
        AuctionResult result = adRequest.getAuctionResult();
        System.out.println("BidMachineFetcher fetch " + adRequest + " " + (result == null ? null : result.getId()));
        if (result == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("bm_id", result.getId());
        map.put("bm_pf", String.format(Locale.US, "%.2f", result.getPrice()));
        return map;
    }
}
