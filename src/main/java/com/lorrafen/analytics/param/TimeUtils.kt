/*
 * Formats a millisecond duration as a string rounded to a TimeStep, with one decimal for
 * fractional steps.
 */
package com.lorrafen.analytics.param

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Quantizes total time, converting to long on given [timeStep].
 */
private fun getLongQuantizedTime(timeInMillis: Long, timeStep: TimeStep): Long =
    (timeInMillis.toFloat() / timeStep.stepMs).roundToLong() * when (timeStep) {
        TimeStep.STEP_5S -> 5L
        TimeStep.STEP_30S -> 30L
        else -> 1L
    }

private fun getFloatQuantizedTime(timeInMillis: Long, timeStep: TimeStep): Float =
    (timeInMillis.toFloat() / timeStep.stepMs).roundToLong()
        .toFloat() * when (timeStep) {
        // For 1234 ms on STEP_01S, 12.34 rounds to 12, and 12 times 0.1 gives 1.2.
        TimeStep.STEP_01S -> 0.1f
        TimeStep.STEP_05S -> 0.5f
        else -> 1f
    }

fun getTimeDelta(startTimeMs: Long, endTimeMs: Long, timeStep: TimeStep): String {
    // A negative start, or an end that is not after the start, yields zero, formatted as "0" or
    // "0.0".
    return if (0 <= startTimeMs && endTimeMs > startTimeMs) {
        getTimeDelta(endTimeMs - startTimeMs, timeStep)
    } else {
        getTimeDelta(0, timeStep)
    }
}

fun getTimeDelta(totalTime: Long, timeStep: TimeStep): String {
    return if (timeStep.isFractional) {
        "%.1f".format(
            Locale.US,
            getFloatQuantizedTime(totalTime, timeStep)
        )
    } else {
        getLongQuantizedTime(totalTime, timeStep).toString()
    }
}
