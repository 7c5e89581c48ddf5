// Stand-in for the MoPub SDK's ClientMetadata (not served): metadata sent with ad requests, here
// only the SDK version that the stand-in SDK reports.
package com.mopub.common;

public class ClientMetadata {

    private static final String SDK_VERSION = "5.13.1";
    private static volatile ClientMetadata sInstance;

    public static ClientMetadata getInstance() {
        if (sInstance == null) {
            synchronized (ClientMetadata.class) {
                if (sInstance == null) {
                    sInstance = new ClientMetadata();
                }
            }
        }
        return sInstance;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
