// Stand-in for the MoPub SDK's MoPubReward (not served): the reward a completed rewarded video gives.
package com.mopub.common;

public class MoPubReward {

    private final boolean mSuccess;
    private final String mLabel;
    private final int mAmount;

    private MoPubReward(boolean success, String label, int amount) {
        mSuccess = success;
        mLabel = label;
        mAmount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }

    @Override
    public String toString() {
        return "MoPubReward{success=" + mSuccess + ", label=" + mLabel + ", amount=" + mAmount + "}";
    }
}
