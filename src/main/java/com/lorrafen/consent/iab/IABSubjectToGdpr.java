/*
 * Three GDPR-subject states, each paired with the string "-1", "0" or "1". getValueForString maps
 * such a string back to its state.
 */
package com.lorrafen.consent.iab;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum IABSubjectToGdpr {
    CMPGDPRUnknown("-1"),
    CMPGDPRDisabled("0"),
    CMPGDPREnabled("1");

    private final String value;

    IABSubjectToGdpr(String value) {
        this.value = value;
    }

    @Nullable
    public static IABSubjectToGdpr getValueForString(@NonNull String value) {
        // The match is an exact string comparison, so inputs like "01" or " 1" return null.
        for (int i = 0; i < values().length; i++) {
            IABSubjectToGdpr v = values()[i];
            if (v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
