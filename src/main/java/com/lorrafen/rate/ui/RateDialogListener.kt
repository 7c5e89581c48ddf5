/*
 * Callbacks that RateDialog calls on each button click and on dismissal.
 */
package com.lorrafen.rate.ui

interface RateDialogListener {
    fun onPositiveClick()
    fun onNegativeClick()
    fun onDismiss()
}
