/*
 * Creates and keeps one SdkVersionProvider instance when it is constructed.
 */
package com.mopub.mobileads.utils;

final class SdkInfoHolder {

    private final SdkVersionProvider sdkVersionProvider;

    SdkInfoHolder() {
        sdkVersionProvider = new SdkVersionProvider();
    }
}
