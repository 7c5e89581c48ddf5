/*
 * Holds the string constants shared by the consent browser: the document URLs that navigation is
 * matched against, the header names sent with the page request, request parameter names with a
 * date format, and the query keys, scheme and hosts that make up "action" URLs.
 */
package com.lorrafen.consent.browser;

public final class ConsentRepositories {

    /**
     * Compared by exact string equality during navigation, so an added trailing slash, query or
     * fragment defeats the match.
     */
    public static final String URL_PRIVACY_SETTINGS_PROD = "https://consent-host.example/setup-panel";
    public static final String URL_PRIVACY_SETTINGS_TEST = "https://new.consent-host.example/setup-panel";
    public static final String URL_PRIVACY = "https://consent-host.example/privacy";
    public static final String URL_PRIVACY_TARGETED_AD = "https://consent-host.example/privacy#targeted_ad";
    public static final String URL_TERMS = "https://consent-host.example/terms";

    public static final String REQUEST_PARAM_LAT = "limit_ad_tracking";
    public static final String REQUEST_PARAM_PP_REV = "pp_rev";
    public static final String REQUEST_PARAM_T_REV = "t_rev";
    public static final String REQUEST_PARAM_STATE = "state";
    public static final String REQUEST_PARAM_APPLIES = "applies";
    public static final String REQUEST_PARAM_DATE = "date";

    /**
     * Format of the {@link #REQUEST_PARAM_DATE} parameter.
     */
    public static final String REQUEST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The instance ID used for authentication.
     */
    public static final String INSTALLATION_ID = "X-Easy-Auth-Installation-Id";

    /**
     * The advertising id.
     */
    public static final String ADVERTISING_ID = "X-Easy-Auth-Advertising-Id";

    /**
     * The platform name.
     */
    public static final String PLATFORM = "X-Easy-Platform";

    /**
     * "1" or "0"
     */
    public static final String LIMIT_AD_TRACKING = "X-Easy-LAT";

    /**
     * "1" or "0"
     */
    public static final String PERSONALIZE_AD = "X-Easy-Personalize-Ad";

    /**
     * The language of device.
     */
    public static final String LANGUAGE = "Accept-Language";

    /**
     * eg easy.block.android.example
     */
    public static final String DOMAIN = "X-Easy-Domain";

    /**
     * eg easy.block.android.example
     */
    public static final String BUNDLE = "X-Easy-Bundle";

    /**
     * 1 if GDPR applies, 0 otherwise.
     */
    public static final String GDPR_APPLIES = "X-Easy-Gdpr-Applies";

    /**
     * Package-private. "url" serves both as the Intent extra key and as the goto query key.
     */
    static final String URL = "url";
    static final String NAME = "name";
    static final String STATUS = "status";
    /**
     * Compared case-sensitively, so "On" matches neither value.
     */
    static final String STATUS_ON = "on";
    static final String STATUS_OFF = "off";
    static final String SCREEN = "screen";

    static final String SCHEME_ACTION = "action";
    static final String ACTION_SUPPORT = "support";
    static final String ACTION_ERASE_DATA = "delete-user-data";
    static final String ACTION_ADS_SETTINGS = "update-ads-settings";
    static final String ACTION_EVENT = "event";
    static final String ACTION_GOTO = "goto";

    /**
     * Private, so the class holds only constants and can't be instantiated.
     */
    private ConsentRepositories() {
    }
}
