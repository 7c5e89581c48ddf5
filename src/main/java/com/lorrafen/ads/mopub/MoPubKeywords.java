package com.lorrafen.ads.mopub;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds comma-separated keyword strings. Defaults are shared by every builder created from this
 * instance.
 */
public class MoPubKeywords {
    private StringBuilder defaultKeywords = new StringBuilder();

    @NonNull
    public MoPubKeywordsBuilder createBuilder() {
        return new MoPubKeywordsBuilder();
    }

    /**
     * Adds default keyword, which will be presented in each request.
     *
     * @param keyword Default keyword
     */
    public void addDefault(@Nullable String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        if (!valid(keyword)) {
            return;
        }

        // Comma goes before every default except the first, for example "a" then "b" gives "a,b".
        if (defaultKeywords.length() > 0) {
            defaultKeywords.append(',');
        }

        defaultKeywords.append(keyword.trim());
    }

    /**
     * Adds default key-value keyword, which will be presented in each request.
     *
     * @param key   Key
     * @param value Value
     */
    public void addDefault(@NonNull String key, @NonNull String value) {
        // Stored as "key:value", for example ("modules", "2.15.0") becomes "modules:2.15.0".
        addDefault(toKeyValue(key, value));
    }

    /**
     * One or more comma-separated key:value keywords, for example "modules:2.15.0" or a bid's
     * "amzn_b:x,amznslots:m320x50p2".
     */
    private boolean valid(@Nullable String keyword) {
        return Pattern.matches("\\w*[:][^,]*(,\\w*[:][^,]*)*", keyword);
    }

    /**
     * Convert to a keyword:value string
     */
    @NonNull
    private String toKeyValue(@NonNull String key, @NonNull String value) {
        return String.format(Locale.US, "%s:%s", key, value);
    }

    public class MoPubKeywordsBuilder {
        private StringBuilder keywordBuilder = new StringBuilder();

        MoPubKeywordsBuilder() {
        }

        private MoPubKeywordsBuilder append(@NonNull String separator, @Nullable String keyword) {
            if (TextUtils.isEmpty(keyword)) {
                return this;
            }

            if (!valid(keyword)) {
                return this;
            }

            if (keywordBuilder.length() > 0) {
                keywordBuilder.append(separator);
            }

            keywordBuilder.append(keyword.trim());

            return this;
        }

        public MoPubKeywordsBuilder add(@Nullable String keyword) {
            return append(",", keyword);
        }

        public MoPubKeywordsBuilder add(@NonNull String key, @NonNull String value) {
            return add(toKeyValue(key, value));
        }

        @NonNull
        public String build() {
            // Defaults are read at build time, so defaults added after the builder was made still
            // appear, joined to the builder's keywords by a comma: defaults "a" plus keyword "b"
            // builds "a,b".
            if (defaultKeywords.length() > 0) {
                return defaultKeywords + (keywordBuilder.length() > 0 ? "," : "") + keywordBuilder;
            } else {
                return keywordBuilder.toString();
            }
        }
    }
}
