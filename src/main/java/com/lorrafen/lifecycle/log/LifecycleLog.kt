package com.lorrafen.lifecycle.log

import com.lorrafen.log.BaseLog

/**
 * Logger for lifecycle-module.
 */
internal object LifecycleLog :
    BaseLog("LifecycleModule", "com.lorrafen.lifecycle")
