/*
 * Defines quantization steps for durations: stepMs is the step length, and isFractional selects
 * one-decimal formatting in getTimeDelta.
 */
package com.lorrafen.analytics.param

/**
 * Enum with total time steps.
 */
enum class TimeStep(val isFractional: Boolean, val stepMs: Long) {
    STEP_1MS(isFractional = false, stepMs = 1L),
    /**
     * Only the two sub-second steps are fractional.
     */
    STEP_01S(isFractional = true, stepMs = 100L),
    STEP_05S(isFractional = true, stepMs = 500L),
    STEP_1S(isFractional = false, stepMs = 1000L),
    STEP_5S(isFractional = false, stepMs = 5000L),
    STEP_30S(isFractional = false, stepMs = 30000L),
    STEP_1M(isFractional = false, stepMs = 60000L),
    STEP_1H(isFractional = false, stepMs = 3600000L)
}
