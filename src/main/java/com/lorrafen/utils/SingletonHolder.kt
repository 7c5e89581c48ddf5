/*
 * Builds the instance from the argument of the first getInstance call and returns that same
 * instance on every later call, whatever argument is passed.
 */
package com.lorrafen.utils

/**
 * Singleton implementation based on the double-checked locking pattern.
 */
open class SingletonHolder<T : Any, in A>(creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    private var creator: ((A) -> T)? = creator

    open fun getInstance(arg: A): T {
        val existing = instance
        if (existing != null) {
            return existing
        }

        return synchronized(this) {
            // Rechecked under the lock so two racing first calls create only one instance.
            val existingInLock = instance
            if (existingInLock != null) {
                existingInLock
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
