package com.lorrafen.crosspromo

/**
 * SOURCE retention keeps this annotation out of the compiled class. It only marks which Int codes
 * the state observables emit.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class CrossPromoCallback {
    companion object {
        /**
         * Called once cross promo is exist, and it's been shown.
         */
        const val SHOWN = 101
        /**
         * Called once cross promo is closed by user.
         */
        const val CLOSED = 102
        /**
         * Called once cross promo rewarded.
         */
        const val REWARD = 103
    }
}
