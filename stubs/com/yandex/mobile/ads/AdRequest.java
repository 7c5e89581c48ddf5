// Stand-in for the Yandex Mobile Ads SDK's AdRequest (not served): the parameters and location an
// ad is asked with.
package com.yandex.mobile.ads;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    private final Map<String, String> parameters;
    private final Location location;

    private AdRequest(Builder builder) {
        parameters = builder.parameters;
        location = builder.location;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final Map<String, String> parameters = new HashMap<>();
        private Location location;

        public Builder withParameters(Map<String, String> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        public Builder withLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
