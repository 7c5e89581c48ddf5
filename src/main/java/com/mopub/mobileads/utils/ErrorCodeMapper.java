/*
 * Translates a Yandex ad request error code into a MoPub error code with a fixed switch, starting
 * from UNSPECIFIED.
 */
package com.mopub.mobileads.utils;

import com.mopub.mobileads.MoPubErrorCode;
import com.yandex.mobile.ads.AdRequestError;

public final class ErrorCodeMapper {

    /**
     * Maps error codes from {@link com.yandex.mobile.ads.AdRequestError} to {@link MoPubErrorCode}.
     *
     * @param adRequestError {@link com.yandex.mobile.ads.AdRequestError} instance.
     *
     * @return {@link MoPubErrorCode} instance.
     */
    public static MoPubErrorCode toErrorCode(final AdRequestError adRequestError) {
        MoPubErrorCode moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
        // Codes 1 and 5 share INTERNAL_ERROR. Any code not listed keeps the UNSPECIFIED default. A
        // null adRequestError throws here.
        switch (adRequestError.getCode()) {
            case 1:
            case 5:
                moPubErrorCode = MoPubErrorCode.INTERNAL_ERROR;
                break;
            case 2:
                moPubErrorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                break;
            case 3:
                moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
                break;
            case 4:
                moPubErrorCode = MoPubErrorCode.NO_FILL;
                break;
        }
        return moPubErrorCode;
    }
}
