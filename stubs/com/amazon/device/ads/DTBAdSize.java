// Stand-in for the Amazon Publisher Services SDK's DTBAdSize (not served): a slot (its UUID) and
// the size of the ad asked for it; an interstitial slot is full-screen, asked as 320x480.
package com.amazon.device.ads;

public class DTBAdSize {

    final int width;
    final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    @Override
    public String toString() {
        return width + "x" + height + " " + slotUUID;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {

        public DTBInterstitialAdSize(String slotUUID) {
            super(320, 480, slotUUID);
        }
    }
}
