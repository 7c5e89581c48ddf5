package com.lorrafen.crosspromo.analytics

/**
 * Cross promo event params.
 */
enum class CrossPromoEventParam {
    /**
     * Keys set on cross promo events through Event.Builder.set.
     */
    id,
    rewarded,
    app,
    count,
    statusCode,
    errorCode,
    errorCount,
}
