/*
 * Static helpers that turn a MoPub ad response into reporting values: network name, per-network
 * line item ids, creative id, click url and impression-level revenue data. Each helper handles a
 * null response by returning an empty map or bundle, null, or the string unknown. The network
 * name, resolved from the custom event class through the supported-networks map, decides both the
 * line item keys and whether the stored click url is kept.
 */
package com.lorrafen.ads.mopub;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.safety.ClickUrlStorage;
import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MoPubTools {

    public static final String MOPUB_ILRD_FORMAT = "mopub_ilrd_%s";
    public static final String NETWORK_CREATIVE_ID = "nwkCreativeId";

    private MoPubTools() {

    }

    /**
     * Copies the network's server extras into line_item_1 and, for some networks, line_item_2. A
     * network name with no match gives an empty map, and a key missing from the server extras is
     * stored with a null value.
     */
    @NonNull
    public static Map<String, String> getLineItems(@Nullable AdResponse adResponse, @NonNull ArrayMap<String, String> supportedNetworks) {
        Map<String, String> map = new ArrayMap<>();
        if (adResponse == null) {
            return map;
        }

        // Only short names produced by the supported-networks map can match below; a raw class
        // name falls through and adds no entries.
        String adapterName = getNetworkName(adResponse, supportedNetworks);
        Map<String, String> serverExtras = adResponse.getServerExtras();

        switch (adapterName) {
            case "admob":
                map.put("line_item_1", serverExtras.get("adUnitID"));
                break;
            case "applovin":
                map.put("line_item_1", serverExtras.get("zone_id"));
                break;
            case "mytarget":
                map.put("line_item_1", serverExtras.get("slotId"));
                break;
            case "ironsource":
                map.put("line_item_1", serverExtras.get("applicationKey"));
                map.put("line_item_2", serverExtras.get("placementName"));
                break;
            case "facebook":
                map.put("line_item_1", serverExtras.get("placement_id"));
                break;
            case "amazon":
                map.put("line_item_1", serverExtras.get("appKey"));
                break;
            case "unity":
                map.put("line_item_1", serverExtras.get("gameId"));
                map.put("line_item_2", serverExtras.get("zoneId"));
                break;
            case "pubnative":
                map.put("line_item_1", serverExtras.get("pn_app_token"));
                map.put("line_item_2", serverExtras.get("pn_zone_id"));
                break;
            case "yandex":
                map.put("line_item_1", serverExtras.get("blockID"));
                break;
            case "inneractive":
                map.put("line_item_1", serverExtras.get("appID"));
                map.put("line_item_2", serverExtras.get("spotID"));
                break;
            case "smaato":
                map.put("line_item_1", serverExtras.get("publisherId"));
                map.put("line_item_2", serverExtras.get("adSpaceId"));
                break;
        }

        return map;
    }

    @NonNull
    public static String getNetworkName(@Nullable AdResponse adResponse, @NonNull ArrayMap<String, String> supportedNetworks) {
        if (adResponse == null) {
            return "unknown";
        }

        // The lookup order is the mapped short name, then the raw custom event class name, then
        // unknown. For example, a class missing from the map returns its own class name.
        String customName = adResponse.getCustomEventClassName();

        String network = supportedNetworks.get(customName);
        if (!TextUtils.isEmpty(network)) {
            return network;
        }

        if (!TextUtils.isEmpty(customName)) {
            return customName;
        }

        return "unknown";
    }

    @NonNull
    public static String getCreativeId(@Nullable AdResponse adResponse) {
        if (adResponse == null) {
            return "unknown";
        }

        // Prefers the network's creative id from the adapter extras, then the DSP creative id,
        // then the response's creative id. Empty values are skipped at each step.
        Map<String, String> adapterExtras = adResponse.getAdapterExtras();
        if (adapterExtras != null) {
            String networkCreativeId = adapterExtras.get(NETWORK_CREATIVE_ID);
            if (!TextUtils.isEmpty(networkCreativeId)) {
                return networkCreativeId;
            }
        }

        String dsp = adResponse.getDspCreativeId();
        if (!TextUtils.isEmpty(dsp)) {
            return dsp;
        }

        String creative = adResponse.getCreativeId();
        if (!TextUtils.isEmpty(creative)) {
            return creative;
        }

        return "unknown";
    }

    @NonNull
    public static String getClickTrackingUrl(@Nullable AdResponse adResponse, @NonNull ArrayMap<String, String> supportedNetworks, @NonNull AdType adType, int bannerId) {

        // The stored click url is chosen by ad type, and bannerId matters only for BANNER. An ad
        // type outside these three leaves url null.
        String url = null;
        int networkId = -1;

        switch (adType) {
            case INTERSTITIAL:
                url = ClickUrlStorage.getInterstitialClickUrl();
                break;
            case REWARDED:
                url = ClickUrlStorage.getRewardedClickUrl();
                break;
            case BANNER:
                url = ClickUrlStorage.getBannerClickUrl(bannerId);
                break;
        }

        // With a null response the stored url is discarded, so the result is unknown. For example,
        // a smaato banner keeps its stored url, while a facebook banner returns unknown.
        if (adResponse != null) {
            String networkName = getNetworkName(adResponse, supportedNetworks);
            // ids 0..5 are networks whose stored click url is kept, -1 is any other network
            switch (networkName) {
                case "admob":
                    networkId = 0;
                    break;
                case "yandex":
                    networkId = 1;
                    break;
                case "inneractive":
                    networkId = 2;
                    break;
                case "applovin":
                    networkId = 3;
                    break;
                case "mytarget":
                    networkId = 4;
                    break;
                case "smaato":
                    networkId = 5;
                    break;
                default:
                    networkId = -1;
                    break;
            }

            switch (networkId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    break;

                default:
                    url = "unknown";
                    break;
            }
        } else {
            url = null;
        }

        // A missing or empty stored url also becomes unknown, so this method never returns null.
        if (TextUtils.isEmpty(url)) {
            return "unknown";
        }

        return url;
    }

    @Nullable
    public static ImpressionData getImpressionData(@Nullable AdResponse adResponse) {
        if (adResponse == null) {
            return null;
        }
        return adResponse.getImpressionData();
    }

    @NonNull
    public static Bundle getIlrdData(@Nullable AdResponse adResponse) {
        return getIlrdData(adResponse == null ? null : adResponse.getImpressionData());
    }

    @NonNull
    public static Bundle getIlrdData(@Nullable ImpressionData impressionData) {
        Bundle bundle = new Bundle();
        if (impressionData == null) {
            return bundle;
        }

        // Each top-level JSON field becomes a string entry named through MOPUB_ILRD_FORMAT, so
        // field x becomes mopub_ilrd_x. getString turns non-string values into text, and a field
        // that fails to read is skipped.
        JSONObject json = impressionData.getJsonRepresentation();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (json.has(key)) {
                try {
                    bundle.putString(String.format(MOPUB_ILRD_FORMAT, key), json.getString(key));
                } catch (JSONException e) {
                    //Do nothing
                }
            }
        }

        return bundle;
    }
}
