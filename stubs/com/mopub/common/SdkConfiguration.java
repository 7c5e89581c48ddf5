// Stand-in for the MoPub SDK's SdkConfiguration (not served): the ad unit that starts the SDK and the
// extra adapter configurations to initialize with it.
package com.mopub.common;

import java.util.ArrayList;
import java.util.List;

public class SdkConfiguration {

    private final String mAdUnitId;
    private final List<String> mAdditionalNetworks;

    private SdkConfiguration(String adUnitId, List<String> additionalNetworks) {
        mAdUnitId = adUnitId;
        mAdditionalNetworks = additionalNetworks;
    }

    @Override
    public String toString() {
        return "SdkConfiguration{adUnitId=" + mAdUnitId + ", additionalNetworks=" + mAdditionalNetworks + "}";
    }

    public static class Builder {

        private final String mAdUnitId;
        private final List<String> mAdditionalNetworks = new ArrayList<>();

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withAdditionalNetwork(String adapterConfigurationClassName) {
            mAdditionalNetworks.add(adapterConfigurationClassName);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(mAdUnitId, new ArrayList<>(mAdditionalNetworks));
        }
    }
}
