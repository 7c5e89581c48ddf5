/*
 * Splits the version into dot-separated parts once, in the constructor. compareTo then walks as
 * many parts as the longer of the two versions has.
 */
package com.lorrafen.consent.utils;

import androidx.annotation.NonNull;

import java.math.BigInteger;

/**
 * A revision such as "2" or "1.10.3", compared part by part: numerically when both parts are
 * digits, as text otherwise. Missing parts count as "0", so "1" equals "1.0".
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

    @NonNull
    private final String[] mParts;

    public ComparableVersion(String version) {
        // An empty string gives zero parts, which isEmpty reports. split drops trailing empty
        // strings, so "1." has a single part.
        mParts = version.isEmpty() ? new String[0] : version.split("\\.");
    }

    public boolean isEmpty() {
        return mParts.length == 0;
    }

    @Override
    public int compareTo(@NonNull ComparableVersion other) {
        for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++) {
            final String part = i < mParts.length ? mParts[i] : "0";
            final String otherPart = i < other.mParts.length ? other.mParts[i] : "0";
            // BigInteger avoids overflow on long digit runs. Numeric order puts "10" after "9",
            // which text order would not. Example: in "1.10" against "1.9", the parts 10 and 9
            // compare as numbers, so 1.10 is greater.
            final int result = part.matches("\\d+") && otherPart.matches("\\d+")
                    ? new BigInteger(part).compareTo(new BigInteger(otherPart))
                    : part.compareTo(otherPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
