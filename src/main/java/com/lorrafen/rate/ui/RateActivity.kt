/*
 * Host activity that passes itself to RateManager when created so the dialog is shown over it;
 * both dialog buttons finish it.
 */
package com.lorrafen.rate.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lorrafen.rate.RateManager

internal class RateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RateManager.getInstance().showDialogInternal(this)
    }
}
