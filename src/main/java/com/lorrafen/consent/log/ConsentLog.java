/*
 * Sends this module's log calls through a java.util.logging Logger into Android's Log, using a
 * private Handler that turns Java levels into Android priorities. The static block stops records
 * from reaching parent handlers and lets the logger accept every level. It then sets the handler
 * to OFF, so nothing is printed until setLogLevel raises it. The v, d, i, w and e methods log at
 * FINE, CONFIG, INFO, WARNING and SEVERE. Their varargs forms format the message first, and the
 * handler adds any stack trace before printing under TAG.
 */
package com.lorrafen.consent.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ConsentLog {

    public static final String TAG = "ConsentModule";

    private static final String LOGGER_NAMESPACE = "com.lorrafen.consent";

    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAMESPACE);
    private static final LogHandler LOG_HANDLER = new LogHandler();

    static {
        // Without this, records would also go to the root logger's handlers, as well as through
        // LOG_HANDLER.
        LOGGER.setUseParentHandlers(false);
        // The logger lets every record through, so LOG_HANDLER's level is the only filter.
        LOGGER.setLevel(Level.ALL);

        // The handler starts silent, and output begins only once setLogLevel is called with a
        // lower level.
        LOG_HANDLER.setLevel(Level.OFF);

        // If a logger with this name is already registered, addLogger returns false and leaves the
        // existing one in place.
        LogManager.getLogManager().addLogger(LOGGER);

        addHandler(LOGGER, LOG_HANDLER);
    }

    /**
     * Only the handler's threshold changes. For example, Level.INFO lets i, w and e through but
     * drops v (FINE) and d (CONFIG).
     */
    public static void setLogLevel(@NonNull final Level level) {
        LOG_HANDLER.setLevel(level);
    }

    private ConsentLog() {
    }

    private static void log(@NonNull final Level level, @NonNull final String msg) {
        LOGGER.log(level, msg);
    }

    private static void log(@NonNull final Level level, @NonNull final String msg, @Nullable final Throwable thrown) {
        LOGGER.log(level, msg, thrown);
    }

    /**
     * Formatting uses Locale.ENGLISH, so numbers look the same on every device. A format string
     * that doesn't match its params throws from String.format here, before anything is logged.
     */
    private static void log(@NonNull final Level level, @NonNull final String msg, @Nullable final Object... params) {
        log(level, String.format(Locale.ENGLISH, msg, params));
    }

    public static void v(@NonNull final String msg) {
        log(Level.FINE, msg);
    }

    public static void v(@NonNull final String msg, @Nullable final Object... params) {
        log(Level.FINE, msg, params);
    }

    public static void d(@NonNull final String msg) {
        log(Level.CONFIG, msg);
    }

    public static void d(@NonNull final String msg, @Nullable final Object... params) {
        log(Level.CONFIG, msg, params);
    }

    public static void i(@NonNull final String msg) {
        log(Level.INFO, msg);
    }

    public static void i(@NonNull final String msg, @Nullable final Object... params) {
        log(Level.INFO, msg, params);
    }

    public static void w(@NonNull final String msg) {
        log(Level.WARNING, msg);
    }

    public static void w(@NonNull final String msg, @Nullable final Object... params) {
        log(Level.WARNING, msg, params);
    }

    /**
     * Java picks this overload over the varargs one when a single Throwable is passed, so the
     * stack trace is kept rather than formatted into the message.
     */
    public static void w(@NonNull final String msg, @Nullable final Throwable thrown) {
        log(Level.WARNING, msg, thrown);
    }

    public static void e(@NonNull final String msg) {
        log(Level.SEVERE, msg);
    }

    public static void e(@NonNull final String msg, @Nullable final Object... params) {
        log(Level.SEVERE, msg, params);
    }

    public static void e(@NonNull final String msg, @Nullable final Throwable thrown) {
        log(Level.SEVERE, msg, thrown);
    }

    /**
     * Handler does not override equals, so the check compares identity. It stops the same handler
     * from being attached twice, which would print each record twice.
     */
    private static void addHandler(@NonNull final Logger logger, @NonNull final Handler handler) {
        final Handler[] handlers = logger.getHandlers();
        for (Handler h : handlers) {
            if (h.equals(handler)) {
                return;
            }
        }

        logger.addHandler(handler);
    }

    private static final class LogHandler extends Handler {

        /**
         * Only the seven standard levels between FINEST and SEVERE are mapped, so ALL, OFF and
         * custom levels are missing from the map.
         */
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
        public void publish(@NonNull LogRecord record) {
            // isLoggable compares the record against the level set through setLogLevel.
            if (!isLoggable(record)) {
                return;
            }

            // Checking containsKey before get avoids unboxing a null. An unmapped level, such as a
            // custom one, is printed as VERBOSE.
            final int priority = LEVEL_TO_LOG.containsKey(record.getLevel()) ? LEVEL_TO_LOG.get(record.getLevel()) : Log.VERBOSE;
            // A newline is always added, so a stack trace starts on its own line and a plain
            // message ends with a newline.
            String message = record.getMessage() + "\n";

            final Throwable throwable = record.getThrown();
            if (throwable != null) {
                message += Log.getStackTraceString(throwable);
            }

            Log.println(priority, TAG, message);
        }

        @Override
        public void flush() {
            // Do nothing
        }

        @Override
        public void close() {
            // Do nothing
        }
    }
}
