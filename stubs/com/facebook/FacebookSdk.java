// Stand-in for the Facebook SDK's FacebookSdk (not served): like the real SDK, it initializes
// itself (here when first loaded), so isInitialized() reports true from then on.
package com.facebook;

public final class FacebookSdk {

    private static volatile boolean sdkInitialized;

    static {
        sdkInitialized = true;
        System.out.println("FacebookSdk initialized");
    }

    public static boolean isInitialized() {
        return sdkInitialized;
    }
}
