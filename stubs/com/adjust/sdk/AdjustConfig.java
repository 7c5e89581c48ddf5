// Stand-in for the Adjust SDK's AdjustConfig (not served): what Adjust.onCreate starts with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    boolean sendInBackground;

    /**
     * Stores the token and environment unchecked; the Adjust SDK validates both and logs an error
     * on bad values.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setSendInBackground(boolean sendInBackground) {
        this.sendInBackground = sendInBackground;
    }

    @Override
    public String toString() {
        return "{appToken=" + appToken + ", environment=" + environment + ", sendInBackground=" + sendInBackground + "}";
    }
}
