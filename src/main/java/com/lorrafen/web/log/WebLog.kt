package com.lorrafen.web.log

import com.lorrafen.log.BaseLog

/**
 * Logger for Web Module.
 */
internal object WebLog : BaseLog(
    tag = "WebModule",
    loggerNamespace = "com.lorrafen.web"
)
