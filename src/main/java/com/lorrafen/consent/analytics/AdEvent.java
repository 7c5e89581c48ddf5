package com.lorrafen.consent.analytics;

/**
 * Each constant's name is the analytics event name, through String.valueOf in
 * ConsentLogger.create. Renaming a constant renames the event that is sent.
 */
public enum  AdEvent {
    /**
     * Sent with Terms and ads consent states and the region detection value.
     */
    gdpr_consent_sent,

    /**
     * Carries the same parameters as gdpr_consent_sent.
     */
    gdpr_applies_changed,

    /**
     * If Terms screen is shown
     */
    gdpr_terms_impression,

    /**
     * If additional Terms info screen is shown
     */
    gdpr_terms_options_impression,

    /**
     * Click on link
     */
    gdpr_link_click,

    /**
     * Click "OK" from terms screen
     */
    gdpr_terms_accepted,

    /**
     * When the ad consent screen is shown
     */
    gdpr_ads_1_impression,

    /**
     * Proceed to ad options summary screen
     */
    gdpr_ads_2_impression,

    /**
     * Open ad preferences screen
     */
    gdpr_ads_3_impression,

    /**
     * User settings saved
     */
    gdpr_save,

    /**
     * Accept ad settings from screen 1
     */
    gdpr_ads_accepted,

    /**
     * Gdpr screens closed, with the number of pages
     */
    gdpr_screens_closed,

    /**ANALYTICS
     * on the settings screen when showing screen reconsent option
     */
    gdpr_settings_impression,

    /**ANALYTICS
     * when clicked on links in the settings screen
     */
    gdpr_settings_link_click,

    /**ANALYTICS
     * user clicks "reconsent" in settings
     */
    gdpr_settings_access,

    /**ANALYTICS
     * user clicks on link "delete" from settings
     */
    gdpr_settings_delete,

    /**ANALYTICS
     * user clicks on "other" from deletion screen
     */
    gdpr_settings_other,

    /**ANALYTICS
     * user clicks on support in settings screen
     */
    gdpr_settings_support,

    /**ANALYTICS
     * user opens ad options from settings
     */
    gdpr_settings_ads_pref,

    /**ANALYTICS
     * user click "save" from settings
     */
    gdpr_settings_save,

    /**ANALYTICS
     * yes in data deletion screen
     */
    gdpr_settings_delete_yes,

    /**ANALYTICS
     * user sees the "Ooops... alarm message"
     */
    gdpr_settings_oops,

    /**ANALYTICS
     * user clicks "button" on the app settings screen.
     */
    app_settings_click, // Analytics

    /**ANALYTICS
     * settings > about this app
     */
    app_settings_about_click, // Analytics
}
