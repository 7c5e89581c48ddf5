/*
 * Decodes an IAB consent string and stores its parts through IABConsentStorage. The URL-safe
 * base64 text is decoded into bytes, expanded into a string of '0'/'1' characters, and read at
 * fixed bit offsets. Purposes are copied directly. Vendor consents come either as a plain bitfield
 * or from a range section, which is expanded into one character per vendor id from 1 to the
 * maximum id. Parse results live in fields that carry over between calls, so when a string is too
 * short and parsing returns early, the previously parsed purposes and vendors are stored again.
 */
package com.lorrafen.consent.iab;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.lorrafen.consent.log.ConsentLog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class IABConsentManager {
    /**
     * Fields are laid end to end, each offset being the previous offset plus its size. Purposes
     * therefore start at bit 132, the max vendor id at 156 and the encoding bit at 172.
     */
    private static final int VERSION_BIT_OFFSET = 0;
    private static final int VERSION_BIT_SIZE = 6;
    private static final int CREATED_BIT_OFFSET = VERSION_BIT_OFFSET + VERSION_BIT_SIZE;
    private static final int CREATED_BIT_SIZE = 36;
    private static final int UPDATED_BIT_OFFSET = CREATED_BIT_OFFSET + CREATED_BIT_SIZE;
    private static final int UPDATED_BIT_SIZE = 36;
    private static final int CMP_ID_OFFSET = UPDATED_BIT_OFFSET + UPDATED_BIT_SIZE;
    private static final int CMP_ID_SIZE = 12;
    private static final int CMP_VERSION_OFFSET = CMP_ID_OFFSET + CMP_ID_SIZE;
    private static final int CMP_VERSION_SIZE = 12;
    private static final int CONSENT_SCREEN_SIZE_OFFSET = CMP_VERSION_OFFSET + CMP_VERSION_SIZE;
    private static final int CONSENT_SCREEN_SIZE = 6;
    private static final int CONSENT_LANGUAGE_OFFSET = CONSENT_SCREEN_SIZE_OFFSET + CONSENT_SCREEN_SIZE;
    private static final int CONSENT_LANGUAGE_SIZE = 12;
    private static final int VENDOR_LIST_VERSION_OFFSET = CONSENT_LANGUAGE_OFFSET + CONSENT_LANGUAGE_SIZE;
    private static final int VENDOR_LIST_VERSION_SIZE = 12;
    private static final int PURPOSES_OFFSET = VENDOR_LIST_VERSION_OFFSET + VENDOR_LIST_VERSION_SIZE;
    private static final int PURPOSES_SIZE = 24;
    private static final int MAX_VENDOR_ID_OFFSET = PURPOSES_OFFSET + PURPOSES_SIZE;
    private static final int MAX_VENDOR_ID_SIZE = 16;
    private static final int ENCODING_TYPE_OFFSET = MAX_VENDOR_ID_OFFSET + MAX_VENDOR_ID_SIZE;
    private static final int ENCODING_TYPE_SIZE = 1;
    private static final int VENDOR_ENCODING_RANGE = 1;  // vendor encoding is range/single
    private static final int VENDOR_BITFIELD_OFFSET = ENCODING_TYPE_OFFSET + ENCODING_TYPE_SIZE;
    /**
     * In range encoding, bit 173 holds the default consent instead of the first bitfield bit. The
     * entry count then occupies bits 174–185, and the entries start at 186.
     */
    private static final int DEFAULT_CONSENT_OFFSET = VENDOR_BITFIELD_OFFSET;   // the same
    private static final int NUM_ENTRIES_OFFSET = VENDOR_BITFIELD_OFFSET + 1;
    private static final int NUM_ENTRIES_SIZE = 12;
    private static final int RANGE_ENTRY_OFFSET = NUM_ENTRIES_OFFSET + NUM_ENTRIES_SIZE;
    private static final int VENDOR_ID_SIZE = 16;

    /**
     * Set only when a string uses range encoding.
     */
    @Nullable
    private RangeSection rangeSection;
    private int maxVendorIdDecimal;
    /**
     * Strings of '0'/'1' characters. They start empty, so storing before any successful parse
     * writes empty strings.
     */
    private String purposes = "", vendors = "";

    private final Context context;

    /**
     * Holds the decoded range section: the default-consent bit as a character, the declared entry
     * count, and the entries actually read.
     */
    class RangeSection {
        private char defaultConsent;
        private int numEntries;
        private List<RangeEntry> entries;

        char getDefaultConsent() {
            return defaultConsent;
        }

        void setDefaultConsent(char defaultConsent) {
            this.defaultConsent = defaultConsent;
        }

        int getNumEntries() {
            return numEntries;
        }

        void setNumEntries(int numSingleOrRange) {
            this.numEntries = numSingleOrRange;
        }

        List<RangeEntry> getEntries() {
            // Created on first access, so parse can append without setting a list first.
            if (entries == null) {
                entries = new ArrayList<>();
            }
            return entries;
        }

        void setEntries(List<RangeEntry> entries) {
            this.entries = entries;
        }

        @Override
        public String toString() {
            return ("\ndefaultConsent=" + defaultConsent +
                    "\nnumEntries=" + numEntries +
                    "\nentries=" + entries);
        }
    }

    /**
     * One range entry. singleOrRange '0' means a single id; anything else means a start/end pair.
     * Ids are kept as 16-character binary strings and converted only when consents are extracted.
     */
    class RangeEntry {
        private char singleOrRange;
        private String singleVendorId;
        private String startVendorId;
        private String endVendorId;

        char getSingleOrRange() {
            return singleOrRange;
        }

        void setSingleOrRange(char singleOrRange) {
            this.singleOrRange = singleOrRange;
        }

        String getSingleVendorId() {
            return singleVendorId;
        }

        void setSingleVendorId(String singleVendorId) {
            this.singleVendorId = singleVendorId;
        }

        String getStartVendorId() {
            return startVendorId;
        }

        void setStartVendorId(String startVendorId) {
            this.startVendorId = startVendorId;
        }

        String getEndVendorId() {
            return endVendorId;
        }

        void setEndVendorId(String endVendorId) {
            this.endVendorId = endVendorId;
        }

        @Override
        public String toString() {
            return ("\nsingleOrRange=" + singleOrRange +
                    "\nsingleVendorId=" + singleVendorId +
                    "\nstartVendorId=" + startVendorId +
                    "\nendVendorId=" + endVendorId);
        }
    }


    public IABConsentManager(@NonNull Context context) {
        this.context = context;
        // Marks a CMP as present as soon as a manager is created.
        IABConsentStorage.setCmpPresentValue(context, true);
    }

    public void updateIABConsent(@NonNull Pair<String, IABSubjectToGdpr> pair) {
        // The GDPR flag is stored before the string is decoded, so it is saved even when decoding
        // fails.
        IABConsentStorage.setSubjectToGdpr(context, pair.second);
        processConsentString(pair.first);
    }

    private void processConsentString(@NonNull String consentString) {
        final byte[] binary;
        final String base64String;

        try {
            //convert URL-safe Base64 alphabet to the standard one
            base64String = consentString
                    .replaceAll("_", "/")
                    .replaceAll("-", "+");
            // The raw string is stored before decoding, so an undecodable string is still saved.
            // Purposes and vendors are left untouched in that case.
            IABConsentStorage.setConsentString(context, consentString);
            binary = Base64.decode(base64String, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            ConsentLog.e("Error parsing IABConsentString. " + e.getLocalizedMessage());
            return;
        }

        ConsentLog.i("IABConsentString is " + base64String);
        // Each byte becomes eight characters, most significant bit first.
        StringBuilder builder = convertBase64ToBinary(binary);
        parse(builder);
        storePurposesAndVendors();
    }

    public String getConsentString() {
        return IABConsentStorage.getConsentString(context);
    }

    private void storePurposesAndVendors() {
        IABConsentStorage.setPurposesString(context, purposes);
        IABConsentStorage.setVendorsString(context, vendors);
    }

    private void parse(@NonNull StringBuilder builder) {
        // At least 173 bits are needed to read the encoding bit at index 172. A shorter string
        // leaves every parsed field unchanged.
        if (builder.length() <= ENCODING_TYPE_OFFSET) {
            return;
        }
        // A 16-bit field, so the value ranges from 0 to 65535.
        maxVendorIdDecimal = convertBinaryToInt(builder.substring(MAX_VENDOR_ID_OFFSET, MAX_VENDOR_ID_OFFSET + MAX_VENDOR_ID_SIZE));
        char encodingType = builder.charAt(ENCODING_TYPE_OFFSET);
        purposes = builder.substring(PURPOSES_OFFSET, PURPOSES_OFFSET + PURPOSES_SIZE);

        if (encodingType == '0') {
            // In bitfield encoding there is one bit per vendor id from 1 to max, starting at bit
            // 173. For example, max 5 needs 178 bits, and vendors becomes bits 173–177.
            if (builder.length() < VENDOR_BITFIELD_OFFSET + maxVendorIdDecimal) {
                return;
            }
            vendors = builder.substring(VENDOR_BITFIELD_OFFSET, VENDOR_BITFIELD_OFFSET + maxVendorIdDecimal);
        } else {
            // Range encoding needs 186 bits to hold the default flag and the entry count.
            if (builder.length() < RANGE_ENTRY_OFFSET) {
                return;
            }
            rangeSection = new RangeSection();
            char defaultConsent = builder.charAt(DEFAULT_CONSENT_OFFSET);
            rangeSection.setDefaultConsent(defaultConsent);
            int numEntries = convertBinaryToInt(builder.substring(NUM_ENTRIES_OFFSET, NUM_ENTRIES_OFFSET + NUM_ENTRIES_SIZE));
            rangeSection.setNumEntries(numEntries);


            int offset = RANGE_ENTRY_OFFSET;

            for (int i = 0; i < numEntries; i++) {
                if (offset >= builder.length()) {
                    return;
                }
                char singleOrRange = builder.charAt(offset);
                // A single entry takes 1 + 16 = 17 bits and a range entry 1 + 32 = 33 bits,
                // counting the type bit.
                int entrySize = singleOrRange == '0' ? VENDOR_ID_SIZE : 2 * VENDOR_ID_SIZE;
                // A truncated entry ends parsing. Entries read so far stay in rangeSection, but
                // extraction is skipped, so vendors keeps its earlier value.
                if (builder.length() < offset + 1 + entrySize) {
                    return;
                }
                offset++;

                RangeEntry entry = new RangeEntry();
                rangeSection.getEntries().add(entry);

                entry.setSingleOrRange(singleOrRange);

                if (singleOrRange == '0') { // single vendor id
                    String singleStr = builder.substring(offset, offset + VENDOR_ID_SIZE);
                    offset += VENDOR_ID_SIZE;
                    entry.setSingleVendorId(singleStr);
                } else {                    // range
                    entry.setStartVendorId(builder.substring(offset, offset + VENDOR_ID_SIZE));
                    offset += VENDOR_ID_SIZE;
                    entry.setEndVendorId(builder.substring(offset, offset + VENDOR_ID_SIZE));
                    offset += VENDOR_ID_SIZE;
                }
            }

            extractRangeVendorConsentsById();
        }
    }

    private void extractRangeVendorConsentsById() {
        // Indexed directly by vendor id; bit 0 is never set.
        BitSet ids = new BitSet();

        for (RangeEntry re : rangeSection.getEntries()) {
            if (re.getSingleOrRange() == '0') {
                int id = convertBinaryToInt(re.getSingleVendorId());
                // Ids outside 1..max are dropped.
                if (id >= 1 && id <= maxVendorIdDecimal) {
                    ids.set(id);
                }
            } else {
                // Ranges are clamped to 1..max. For example, start 0 and end 10 with max 5 cover
                // ids 1–5. BitSet.set excludes its end index, hence end + 1.
                int start = Math.max(convertBinaryToInt(re.getStartVendorId()), 1);
                int end = Math.min(convertBinaryToInt(re.getEndVendorId()), maxVendorIdDecimal);
                if (start <= end) {
                    ids.set(start, end + 1);
                }
            }
        }
        StringBuilder vendorsBuilder = new StringBuilder(maxVendorIdDecimal);
        // Listed ids get the opposite of the default consent. With ids {2,3} and max 4, default
        // '0' gives "0110" and default '1' gives "1001".
        for (int i = 1; i <= maxVendorIdDecimal; i++) {
            if (ids.get(i)) {
                vendorsBuilder.append(rangeSection.getDefaultConsent() != '0' ? '0' : '1');
            } else {
                vendorsBuilder.append(rangeSection.getDefaultConsent() != '0' ? '1' : '0');
            }
        }
        vendors = vendorsBuilder.toString();
    }

    private StringBuilder convertBase64ToBinary(@NonNull byte[] binary) {
        final StringBuilder builder = new StringBuilder();
        for (int b : binary) {
            for (int i = 0; i < 8; i++) {
                // The byte is sign-extended to an int, but masking with 128 tests only bit 7, and
                // the left shift brings each lower bit there in turn. For example, byte 5 gives
                // "00000101".
                int val = (b & 128) == 0 ? 0 : 1;
                //Append a bit
                builder.append(val);
                //Advance to next bit
                b <<= 1;
            }
        }
        return builder;
    }

    private int convertBinaryToInt(@NonNull String binaryValue) {
        // Parses a string of '0'/'1' characters as base 2. The fields read here are at most 16
        // bits, so the result always fits in an int.
        return Integer.parseInt(binaryValue, 2);
    }
}
