// Stand-in for the Yandex Mobile Ads SDK's AdSize (not served): a banner size in dp.
package com.yandex.mobile.ads;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
