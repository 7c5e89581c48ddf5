/*
 * Builds a Yandex AdRequest from MoPub local extras. Fixed adapter parameters are always attached,
 * and two values are added only when present: the MoPub SDK version and a location. The static
 * factory reads only its argument; instance state plays no part in it.
 */
package com.mopub.mobileads.utils;

import android.location.Location;

import com.yandex.mobile.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public final class AdRequestCreator {

    private final SdkInfoHolder holder;
    private final AdRequestDataProvider source;

    public AdRequestCreator(final AdRequestDataProvider source) {
        this.source = source;
        holder = new SdkInfoHolder();
    }

    /**
     * Creates {@link AdRequest} instance.
     *
     * @param localExtras local extras received from MoPub SDK.
     *
     * @return {@link AdRequest} instance.
     */
    public static AdRequest createAdRequest(final Map<String, Object> localExtras) {
        // Every request carries the network name and the adapter version. The SDK version is added
        // only when SdkVersionProvider returns non-null, since it returns null on any failure.
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("adapter_network_name", "mopub");
        final String sdkVersion = SdkVersionProvider.getSdkVersion();
        if (sdkVersion != null) {
            parameters.put("adapter_network_sdk_version", sdkVersion);
        }
        parameters.put("adapter_version", "0.1.2");
        Location location = null;
        // localExtras must be non-null. A missing key, or a value that is not a Location, leaves
        // the request without a location.
        final Object locationObj = localExtras.get("location");
        if (locationObj instanceof Location) {
            location = (Location) locationObj;
        }
        final AdRequest.Builder builder = AdRequest.builder();
        builder.withParameters(parameters);
        if (location != null) {
            builder.withLocation(location);
        }
        return builder.build();
    }

}
