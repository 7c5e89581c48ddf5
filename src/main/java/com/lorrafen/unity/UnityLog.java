/*
 * Routes this module's log calls through a java.util.logging Logger to Android's Log. The logger
 * accepts every level and skips parent handlers, so the single LogHandler decides what is printed.
 * The handler's level starts at OFF, so nothing reaches Logcat until setLogLevel lowers it. The
 * short methods v, d, i, w and e map to FINE, CONFIG, INFO, WARNING and SEVERE, and the handler
 * maps those back to Android priorities under the tag UnityModule.
 */
package com.lorrafen.unity;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class UnityLog {


    private static final String TAG = "UnityModule";
    private static final String LOGGER_NAMESPACE = "com.lorrafen.unity";

    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAMESPACE);
    private static final LogHandler LOG_HANDLER = new LogHandler();

    static {
        // Without this, records would also reach the root logger's handlers and could be printed
        // twice.
        LOGGER.setUseParentHandlers(false);
        // The logger level stays at ALL so filtering happens only at the handler, which
        // setLogLevel changes.
        LOGGER.setLevel(Level.ALL);
        LOG_HANDLER.setLevel(Level.OFF);

        LogManager.getLogManager()
                .addLogger(LOGGER);

        addHandler(LOGGER, LOG_HANDLER);
    }

    public static void setLogLevel(Level logLevel) {
        LOG_HANDLER.setLevel(logLevel);
    }

    public static boolean isLoggable(Level level) {
        // Compares against the handler's level. After setLogLevel(INFO) (800), FINE (500) is not
        // loggable and WARNING (900) is; at OFF nothing is.
        return LOG_HANDLER.getLevel().intValue() <= level.intValue();
    }

    private UnityLog() {

    }

    private static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    private static void log(Level level, String message, Throwable thr) {
        LOGGER.log(level, message, thr);
    }

    private static void log(Level level, String format, Object... args) {
        // Formats with the English locale, so number formatting does not vary with the device
        // locale.
        log(level, String.format(Locale.ENGLISH, format, args));
    }

    public static void v(String message) {
        log(Level.FINE, message);
    }

    public static void v(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    public static void d(String message) {
        log(Level.CONFIG, message);
    }

    public static void d(String format, Object... args) {
        log(Level.CONFIG, format, args);
    }

    public static void i(String message) {
        log(Level.INFO, message);
    }

    public static void i(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public static void w(String message) {
        log(Level.WARNING, message);
    }

    public static void w(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public static void w(String message, Throwable thr) {
        log(Level.WARNING, message, thr);
    }

    public static void e(String message) {
        log(Level.SEVERE, message);
    }

    public static void e(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    public static void e(String message, Throwable thr) {
        log(Level.SEVERE, message, thr);
    }

    private static void addHandler(Logger logger, Handler handler) {
        // check if exists
        Handler[] handlers = logger.getHandlers();
        // Handler instances are compared with equals, which Handler does not override, so only the
        // same instance counts as present.
        for (Handler h : handlers) {
            if (h.equals(handler)) {
                return;
            }
        }
        logger.addHandler(handler);
    }


    // Handler that redirects logs to Android logger
    private static final class LogHandler extends Handler {

        // maps java log level to android
        private static final Map<Level, Integer> LEVEL_TO_LOG = new HashMap<>(7);

        static {
            LEVEL_TO_LOG.put(Level.FINEST, Log.VERBOSE);
            LEVEL_TO_LOG.put(Level.FINER, Log.VERBOSE);
            LEVEL_TO_LOG.put(Level.FINE, Log.VERBOSE);
            LEVEL_TO_LOG.put(Level.CONFIG, Log.DEBUG);
            LEVEL_TO_LOG.put(Level.INFO, Log.INFO);
            LEVEL_TO_LOG.put(Level.WARNING, Log.WARN);
            LEVEL_TO_LOG.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void publish(LogRecord record) {
            // The handler's own level and filter decide here, which is how setLogLevel takes
            // effect.
            if (!isLoggable(record)) {
                return;
            }

            // Levels outside the seven mapped ones, such as ALL or custom levels, print as
            // VERBOSE.
            int priority = LEVEL_TO_LOG.containsKey(record.getLevel())
                    ? LEVEL_TO_LOG.get(record.getLevel())
                    : Log.VERBOSE;

            // A trailing newline separates the message from an attached stack trace.
            String message = record.getMessage() + "\n";
            Throwable throwable = record.getThrown();

            if (throwable != null) {
                message += Log.getStackTraceString(record.getThrown());
            }

            Log.println(priority, TAG, message);
        }

        @Override
        public void flush() {
            // do nothing
        }

        @Override
        public void close() {
            // do nothing
        }
    }
}
