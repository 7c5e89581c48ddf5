package com.lorrafen.log

import android.util.Log
import java.util.logging.Level

/**
 * Levels missing from this map are printed at Log.VERBOSE by publish.
 */
internal val LEVEL_TO_LOG = mapOf(
    Level.FINEST to Log.VERBOSE,
    Level.FINEST to Log.VERBOSE,
    Level.FINER to Log.VERBOSE,
    Level.FINE to Log.VERBOSE,
    Level.CONFIG to Log.DEBUG,
    Level.INFO to Log.INFO,
    Level.WARNING to Log.WARN,
    Level.SEVERE to Log.ERROR
)
