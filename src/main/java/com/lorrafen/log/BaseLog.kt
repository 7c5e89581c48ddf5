/*
 * Bridges java.util.logging to Android logcat under a fixed tag. Each instance gets or creates the
 * JUL logger for its namespace, lets every level through it, and attaches its own LogHandler. The
 * handler prints each record to logcat. Its threshold starts at OFF, so nothing is printed until
 * setLogLevel is called. The short methods v, d, i, w and e map to JUL levels, and the handler
 * turns those back into logcat priorities through LEVEL_TO_LOG.
 */
package com.lorrafen.log

import android.util.Log
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Any level missing from this map, such as ALL or a custom level, falls back to VERBOSE in
 * publish.
 */
internal val LEVEL_TO_LOG = mapOf(
    Level.FINEST to Log.VERBOSE,
    Level.FINER to Log.VERBOSE,
    Level.FINE to Log.VERBOSE,
    Level.CONFIG to Log.DEBUG,
    Level.INFO to Log.INFO,
    Level.WARNING to Log.WARN,
    Level.SEVERE to Log.ERROR
)

abstract class BaseLog constructor(val tag: String, loggerNamespace: String) {

    private val logger = Logger.getLogger(loggerNamespace)

    private val logHandler = LogHandler()

    init {
        // Turning off parent handlers stops records from also reaching the root logger's handlers
        // and being printed twice.
        logger.useParentHandlers = false
        // The logger accepts everything, so the handler's level is the only filter.
        logger.level = Level.ALL

        logHandler.level = Level.OFF

        LogManager.getLogManager().addLogger(logger)
        addHandler(logger, logHandler)
    }


    // For example, setLogLevel(Level.INFO) drops d(), which logs at CONFIG (700 < 800), and prints
    // w() as Log.WARN (900 >= 800).
    open fun setLogLevel(level: Level) {
        logHandler.level = level
    }

    fun isLoggable(level: Level): Boolean {
        // While the level is OFF its value is Int.MAX_VALUE, so this returns false for every level
        // except OFF itself.
        return logHandler.level.intValue() <= level.intValue()
    }

    private fun log(level: Level, message: String): Unit = logger.log(level, message)

    private fun log(level: Level, message: String, throwable: Throwable): Unit =
        logger.log(level, message, throwable)

    // v() logs at FINE, so a threshold of FINER or FINEST adds nothing beyond FINE.
    fun v(message: String): Unit = log(Level.FINE, message)

    fun d(message: String): Unit = log(Level.CONFIG, message)

    fun i(message: String): Unit = log(Level.INFO, message)

    fun w(message: String): Unit = log(Level.WARNING, message)

    fun w(message: String, throwable: Throwable): Unit = log(Level.WARNING, message, throwable)

    fun e(message: String): Unit = log(Level.SEVERE, message)

    fun e(message: String, throwable: Throwable): Unit = log(Level.SEVERE, message, throwable)

    // Adds the handler only if the logger does not already have it
    private fun addHandler(logger: Logger, handler: Handler) {
        val currentHandlers = logger.handlers
        for (currentHandler in currentHandlers) {
            if (handler == currentHandler) return
        }
        logger.addHandler(handler)
    }

    inner class LogHandler : Handler() {

        override fun publish(logRecord: LogRecord) {
            // This is Handler.isLoggable(LogRecord), which checks the handler level; it is not the
            // outer isLoggable(Level).
            if (!isLoggable(logRecord)) return

            val logLevel = LEVEL_TO_LOG[logRecord.level] ?: Log.VERBOSE
            val logMessage = buildString {
                // This is the raw message, and no JUL formatter is applied.
                append(logRecord.message)
                append('\n')
                logRecord.thrown?.let { append(Log.getStackTraceString(it)) }
            }

            Log.println(logLevel, tag, logMessage)
        }

        override fun flush() {}

        override fun close() {}
    }
}
