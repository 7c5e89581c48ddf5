/*
 * Ad formats, each with a general name and a facebookName that matches it except for REWARDED.
 */
package com.lorrafen.ads;

public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded", "rewarded_video"),
    NO_AD("no");

    public final String facebookName;
    public final String name;

    AdType(String name) {
        this(name, name);
    }

    AdType(String name, String facebookName) {
        this.facebookName = facebookName;
        this.name = name;
    }
}
