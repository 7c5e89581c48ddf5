/*
 * Turns an elapsed time in milliseconds into a text number of whole or fractional units for
 * analytics. Each public getTimeDelta reads step.isFractional() to pick a path. The float path
 * gives tenths or halves of a second with one decimal. The long path gives whole seconds, 5- or
 * 30-second buckets, minutes or hours.
 */
package com.lorrafen.ads.analytics;

import java.util.Locale;

public final class TimeUtils {

    private static final long HUNDRED_MILLIS = 100;
    private static final long HALF_SECOND = 500;
    private static final long ONE_SECOND = 1000;
    private static final long FIVE_SECONDS = 5000;
    private static final long THIRTY_SECONDS = 30000;
    private static final long ONE_MINUTE = 60000;
    private static final long ONE_HOUR = 3600000;

    private TimeUtils() {
    }

    /**
     * Integer division truncates toward zero, so each step rounds down to its bucket. Steps not
     * named in the switch return the milliseconds unchanged.
     */
    private static long getLongQuantizedTime(long timeMilliseconds, TimeStep timeStep) {
        switch (timeStep) {
            case STEP_1S:
                timeMilliseconds /= ONE_SECOND;
                break;
            case STEP_5S:
                // Dividing first and then multiplying keeps the result in seconds on a 5-second
                // grid: 12345 ms gives 12345 / 5000 = 2, times 5 = 10.
                timeMilliseconds = timeMilliseconds / FIVE_SECONDS * 5;
                break;
            case STEP_30S:
                // For example, 95000 ms gives 95000 / 30000 = 3, times 30 = 90 seconds.
                timeMilliseconds = timeMilliseconds / THIRTY_SECONDS * 30;
                break;
            case STEP_1M:
                timeMilliseconds /= ONE_MINUTE;
                break;
            case STEP_1H:
                timeMilliseconds /= ONE_HOUR;
                break;
        }
        return timeMilliseconds;
    }

    /**
     * The division stays in long arithmetic before scaling, so partial buckets are dropped.
     * Unlisted steps return the raw milliseconds as a float.
     */
    private static float getFloatQuantizedTime(long timeMilliseconds, TimeStep timeStep) {
        switch (timeStep) {
            case STEP_01S:
                // For example, 1234 ms gives 12 tenths, so the result is 1.2.
                return (timeMilliseconds / HUNDRED_MILLIS) * 0.1f;
            case STEP_05S:
                return (timeMilliseconds / HALF_SECOND) * 0.5f;
        }
        return timeMilliseconds;
    }

    public static String getTimeDelta(long startTimeMilliseconds,
                                      long endTimeMilliseconds,
                                      TimeStep step) {

        long deltaTime = 0;
        // If the start is not positive or the end is not after the start, the delta stays 0, and
        // the result is "0" or "0.0".
        if (startTimeMilliseconds > 0 && endTimeMilliseconds > startTimeMilliseconds) {
            deltaTime = endTimeMilliseconds - startTimeMilliseconds;
        }
        return step.isFractional() ?
                String.format(Locale.US, "%.1f", getFloatQuantizedTime(deltaTime, step)) :
                String.valueOf(getLongQuantizedTime(deltaTime, step));
    }

    /**
     * The duration is taken as is, with no range check, so a negative input gives a negative
     * result.
     */
    public static String getTimeDelta(long timeMilliseconds,
                                      TimeStep step) {

        return step.isFractional() ?
                String.format(Locale.US, "%.1f", getFloatQuantizedTime(timeMilliseconds, step)) :
                String.valueOf(getLongQuantizedTime(timeMilliseconds, step));
    }

}
