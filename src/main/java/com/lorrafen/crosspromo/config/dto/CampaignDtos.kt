/*
 * Defines the campaign type key string and three type value strings.
 */
package com.lorrafen.crosspromo.config.dto

const val KEY_CAMPAIGN_TYPE = "promo_type"
const val CAMPAIGN_TYPE_PLAYABLE = "playable"
const val CAMPAIGN_TYPE_DIALOG = "dialog"
const val CAMPAIGN_TYPE_WEB = "web"
