/*
 * Creates one instance from the argument of the first init call and reuses it afterwards.
 * getInstance only reads it and throws until init has run.
 */
package com.lorrafen.utils

/**
 * Holds a single module instance created lazily with double-checked locking.
 */
open class ModuleHolder<T : Any, in A>(creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    private var creator: ((A) -> T)? = creator

    open fun init(arg: A): T {
        val existing = instance
        if (existing != null) {
            return existing
        }

        return synchronized(this) {
            val existingInLock = instance
            if (existingInLock != null) {
                existingInLock
            } else {
                // Later init calls ignore their argument. Clearing creator drops the lambda's
                // captured references once the instance exists.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }

    open fun getInstance(): T {
        return instance ?: throw IllegalArgumentException("Required value was null.")
    }
}
