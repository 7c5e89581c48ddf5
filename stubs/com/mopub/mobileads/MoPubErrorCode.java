// Stand-in for the MoPub SDK's MoPubErrorCode (not served): why an ad failed to load or show.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * MoPub defines many more codes than these.
     */
    UNSPECIFIED,
    INTERNAL_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    NO_CONNECTION,
    NO_FILL,
    EXPIRED,
    MISSING_AD_UNIT_ID,
    VIDEO_NOT_AVAILABLE
}
