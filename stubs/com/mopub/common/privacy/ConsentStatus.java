// Stand-in for the MoPub SDK's ConsentStatus (not served): the user's consent to personal data use.
package com.mopub.common.privacy;

public enum ConsentStatus {
    /**
     * MoPub also has POTENTIAL_WHITELIST and DNT.
     */
    EXPLICIT_YES, EXPLICIT_NO, UNKNOWN
}
