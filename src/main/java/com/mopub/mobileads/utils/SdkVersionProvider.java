package com.mopub.mobileads.utils;

import com.mopub.common.ClientMetadata;

final class SdkVersionProvider {

    /**
     * Get the version name of MoPub SDK. If version name is not available, null will be returned.
     *
     * @return the version name of MoPub SDK, null otherwise.
     */
    static String getSdkVersion() {
        // Every Throwable is swallowed, so callers only ever get a version string or null.
        try {
            final ClientMetadata clientMetadata = ClientMetadata.getInstance();
            if (clientMetadata != null) {
                return clientMetadata.getSdkVersion();
            }
        } catch (final Throwable ignored) {
        }
        return null;
    }
}
