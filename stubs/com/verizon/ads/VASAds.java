// Stand-in for the Verizon Ads SDK's VASAds (not served): keeps the privacy data it is given and
// prints it.
package com.verizon.ads;

import java.util.Map;

public class VASAds {

    private static volatile Map<String, Object> privacyData;

    public static void setPrivacyData(Map<String, Object> data) {
        System.out.println("VASAds setPrivacyData " + data);
        privacyData = data;
    }
}
