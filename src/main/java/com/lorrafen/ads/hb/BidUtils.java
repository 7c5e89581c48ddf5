package com.lorrafen.ads.hb;

import android.text.TextUtils;

import java.util.HashMap;

public class BidUtils {

    /**
     * Holds the same entries as decodeBid, with the values typed as Object.
     */
    public static HashMap<String, Object> toLocalExtras(String bid) {
        return new HashMap<>(decodeBid(bid));
    }

    /**
     * Decode bid string to HashMap<String, String>
     */
    public static HashMap<String, String> decodeBid(String bid) {
        HashMap<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(bid)) {
            return map;
        }

        // " AND " counts as a separator just like ",", so "a:1 AND b:2" decodes to {a=1, b=2}.
        if (bid.contains(" AND ")) {
            bid = bid.replace(" AND ", ",");
        }
        String[] chunks = bid.split(",");
        if (chunks.length == 0) {
            return map;
        }

        for (String chunk : chunks) {
            // Splits at the first ':' only, so "k:v:w" gives key "k" and value "v:w". A chunk
            // without ':', such as the empty one in "a:1,,b:2", is skipped.
            int index = chunk.indexOf(':');
            if (index < 0) {
                continue;
            }
            String key = chunk.substring(0, index);
            String value = chunk.substring(index + 1);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Inverse of decodeBid; entry order follows HashMap iteration, not insertion.
     */
    public static String encodeBid(HashMap<String, String> bidMap) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : bidMap.keySet()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(key);
            stringBuilder.append(":");
            stringBuilder.append(bidMap.get(key));
        }

        return stringBuilder.toString();
    }
}
