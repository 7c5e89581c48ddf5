package com.lorrafen.crosspromo.ui

/**
 * Hosts the alert dialog of a [com.lorrafen.crosspromo.model.DialogCampaign].
 */
internal class DialogCrossPromoActivity : CrossPromoActivity()
