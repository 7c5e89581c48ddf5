/*
 * Turns the remote ads JSON into an AdsConfig: it reads an optional is_old_user flag at the top
 * level, then builds every sub-config from the "ads1" object through a Gson instance that routes
 * each config type to its own deserializer. Banner, interstitial and rewarded configs are read
 * from the whole "ads1" object. Amazon and BidMachine header bidding, analytics events and event
 * aggregation come from named children of it, and each falls back to its empty() default when
 * absent. The results go through AdsConfigImpl.Builder, whose build() rejects any missing
 * sub-config.
 */
package com.lorrafen.ads.config;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.config.AnalyticsConfigDeserializer;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.analytics.config.EventAggregatorConfigDeserializer;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.banner.config.BannerConfigDeserializerV1;
import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.hb.amazon.config.AmazonConfigDeserializer;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfigDeserializer;
import com.lorrafen.ads.hb.config.HeaderBiddingConfigImpl;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.interstitial.config.InterstitialConfigDeserializerV1;
import com.lorrafen.ads.rewarded.config.RewardedConfig;
import com.lorrafen.ads.rewarded.config.RewardedConfigDeserializerV1;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AdsConfigDeserializerV1 implements JsonDeserializer<AdsConfig> {

    private static final String OLD_USER = "is_old_user";
    private static final String ADS = "ads1";

    private static final String AMAZON_HEADER_BIDDING = "amazon_header_bidding";
    private static final String BIDMACHINE_HEADER_BIDDING = "bm_header_bidding";

    private static final String ANALYTICS_EVENTS = "analytics_events";
    private static final String EVENT_AGGREGATION = "event_aggregation";

    /**
     * A fresh Gson is created on each call. Registering these type adapters makes fromJson(...,
     * BannerConfig.class) and the other calls dispatch to the matching deserializer instead of
     * Gson's reflective field mapping.
     */
    private Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(BannerConfig.class, new BannerConfigDeserializerV1())
                .registerTypeAdapter(InterstitialConfig.class, new InterstitialConfigDeserializerV1())
                .registerTypeAdapter(RewardedConfig.class, new RewardedConfigDeserializerV1())
                .registerTypeAdapter(AmazonConfig.class, new AmazonConfigDeserializer())
                .registerTypeAdapter(BidMachineConfig.class, new BidMachineConfigDeserializer())
                .registerTypeAdapter(AnalyticsConfig.class, new AnalyticsConfigDeserializer())
                .registerTypeAdapter(EventAggregatorConfig.class, new EventAggregatorConfigDeserializer())
                .create();
    }

    @Override
    public AdsConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final AdsConfigImpl.Builder adsConfig = new AdsConfigImpl.Builder();
        final HeaderBiddingConfigImpl.Builder headerBidding = new HeaderBiddingConfigImpl.Builder();
        final Gson gson = getGson();

        if (jsonObject.has(OLD_USER)) {
            // Only the integer 1 marks an old user: 0, 2 or any other number gives false, and a
            // missing key leaves the builder's default of false.
            int isOldUser = jsonObject.get(OLD_USER).getAsInt();
            adsConfig.setOldUser(isOldUser == 1);
        }

        // Every read below goes through this object, so the input must contain "ads1" as a JSON
        // object.
        final JsonObject ads_data = jsonObject.getAsJsonObject(ADS);
        // The three unit configs all receive the same whole "ads1" object, and each deserializer
        // picks its own fields from it.
        adsConfig.setBannerConfig(gson.fromJson(ads_data, BannerConfig.class));
        adsConfig.setInterstitialConfig(gson.fromJson(ads_data, InterstitialConfig.class));
        adsConfig.setRewardedConfig(gson.fromJson(ads_data, RewardedConfig.class));

        // Each header bidding partner gets an explicit empty() default when its key is missing, so
        // the header bidding builder receives both partner configs on every path.
        if (ads_data.has(AMAZON_HEADER_BIDDING)) {
            final JsonObject amazon_hb = ads_data.getAsJsonObject(AMAZON_HEADER_BIDDING);
            AmazonConfig amazonConfig = gson.fromJson(amazon_hb, AmazonConfig.class);
            headerBidding.setAmazonConfig(amazonConfig);
        } else {
            headerBidding.setAmazonConfig(AmazonConfig.empty());
        }

        if (ads_data.has(BIDMACHINE_HEADER_BIDDING)) {
            final JsonObject bidmachine_hb = ads_data.getAsJsonObject(BIDMACHINE_HEADER_BIDDING);
            BidMachineConfig bidMachineConfig = gson.fromJson(bidmachine_hb, BidMachineConfig.class);
            headerBidding.setBidMachineConfig(bidMachineConfig);
        } else {
            headerBidding.setBidMachineConfig(BidMachineConfig.empty());
        }

        // The header bidding config is assembled before the top-level build, since
        // AdsConfigImpl.Builder.build() throws if it is null.
        adsConfig.setHeaderBiddingConfig(headerBidding.build());


        // Analytics and event aggregation likewise fall back to empty() defaults; leaving either
        // one null would make build() throw IllegalArgumentException.
        if (ads_data.has(ANALYTICS_EVENTS)) {
            final JsonObject analytics_data = ads_data.getAsJsonObject(ANALYTICS_EVENTS);
            final AnalyticsConfig analyticsConfig = gson.fromJson(analytics_data, AnalyticsConfig.class);
            adsConfig.setAnalyticsConfig(analyticsConfig);
        } else {
            adsConfig.setAnalyticsConfig(AnalyticsConfig.empty());
        }

        if (ads_data.has(EVENT_AGGREGATION)) {
            final JsonObject event_aggregator_data = ads_data.getAsJsonObject(EVENT_AGGREGATION);
            final EventAggregatorConfig config = gson.fromJson(event_aggregator_data, EventAggregatorConfig.class);
            adsConfig.setEventAggregatorConfig(config);
        } else {
            adsConfig.setEventAggregatorConfig(EventAggregatorConfig.empty());
        }

        return adsConfig.build();
    }
}
