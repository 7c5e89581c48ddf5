package com.lorrafen.crosspromo.ui

/**
 * Hosts the web page of an [com.lorrafen.crosspromo.model.HtmlCampaign].
 */
internal class HtmlCrossPromoActivity : CrossPromoActivity()
