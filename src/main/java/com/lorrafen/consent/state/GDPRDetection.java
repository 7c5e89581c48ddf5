/*
 * Defines source-only string labels for how GDPR applicability was detected: an EU server, a
 * non-EU server, or no response.
 */
package com.lorrafen.consent.state;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({GDPRDetection.EU_SERVER, GDPRDetection.NON_EU_SERVER, GDPRDetection.NO_RESPONSE})
public @interface GDPRDetection {
    String EU_SERVER = "eu_server";
    String NON_EU_SERVER = "non_eu_server";
    String NO_RESPONSE = "no_response";
}
