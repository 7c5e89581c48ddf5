// Stand-in for the MoPub SDK's ImpressionData (not served): the impression-level revenue data of one
// ad response (ad unit, format, network, currency and the publisher revenue of the impression).
package com.mopub.network;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImpressionData {

    private final String mImpressionId;
    private final String mAdUnitId;
    private final String mAdUnitFormat;
    private final String mNetworkName;
    private final String mCurrency;
    private final Double mPublisherRevenue;

    ImpressionData(String impressionId, String adUnitId, String adUnitFormat, String networkName,
                   String currency, Double publisherRevenue) {
        mImpressionId = impressionId;
        mAdUnitId = adUnitId;
        mAdUnitFormat = adUnitFormat;
        mNetworkName = networkName;
        mCurrency = currency;
        mPublisherRevenue = publisherRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public Double getPublisherRevenue() {
        return mPublisherRevenue;
    }

    /**
     * The JSON holds only these six keys, while MoPub's impression data also carries fields such
     * as ad group, country and precision.
     */
    public JSONObject getJsonRepresentation() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", mImpressionId);
        map.put("adunit_id", mAdUnitId);
        map.put("adunit_format", mAdUnitFormat);
        map.put("network_name", mNetworkName);
        map.put("currency", mCurrency);
        map.put("publisher_revenue", mPublisherRevenue);
        return new JSONObject(map);
    }

    @Override
    public String toString() {
        return getJsonRepresentation().toString();
    }
}
