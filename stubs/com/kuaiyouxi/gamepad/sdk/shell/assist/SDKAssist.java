// Stand-in for the ad shell's SDKAssist (not served): prints what it is asked; no real ad is shown.
package com.kuaiyouxi.gamepad.sdk.shell.assist;

public class SDKAssist {

    public static void showBanner() {
        System.out.println("SDKAssist showBanner");
    }

    public static void showVideoAd() {
        System.out.println("SDKAssist showVideoAd");
    }
}
