package com.lorrafen.rx

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * [RetryWithRule] class which performs retries with specific approach:
 * count of attempts and the delay before a new attempt is defined in [retryRule]
 *
 * @property retryRule The list of seconds between each attempt.
 */
open class RetryWithRule(private val retryRule: IntArray = intArrayOf(3, 7, 15)) :
    Function<Flowable<Throwable>, Flowable<*>> {

    /**
     * Shared by every stream this instance is applied to and never reset, so reusing the instance
     * uses up the remaining attempts.
     */
    private var retryCount: Int = 0

    override fun apply(attempts: Flowable<Throwable>): Flowable<*> {
        return attempts.flatMap { throwable ->
            if (retryCount < retryRule.size) {
                // With the default rule, failures wait 3, 7 and then 15 seconds. The fourth
                // failure is passed on as the error.
                val seconds = retryRule[retryCount++]
                willScheduleRetry(seconds)
                Flowable.timer(seconds.toLong(), TimeUnit.SECONDS)
            } else {
                Flowable.error(throwable)
            }
        }
    }

    /**
     * Callback before scheduling a new retry.
     * @param seconds Number of seconds used for next delay.
     */
    open fun willScheduleRetry(seconds: Int) = Unit
}
