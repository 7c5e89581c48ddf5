// Stand-in for the Amazon Publisher Services SDK's MRAIDPolicy (not served): the MRAID handling
// the app asks for.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    MOPUB
}
