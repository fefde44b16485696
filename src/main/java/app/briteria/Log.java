/*
 * Wraps a java.util.logging Logger made by the factory chosen once at class load. forCaller names
 * the logger after the calling class, and every level helper funnels into log(), which builds a
 * LogRecord only when that level is enabled, so disabled levels create no record.
 */
package app.briteria;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Provides a logging facility
 */
public final class Log {
    private static final LoggerFactory LOGGER_FACTORY;
    static {
        // Uses java.util.logging directly when no LoggerFactory is registered; the choice is
        // fixed at class load.
        var provider = (LoggerFactory) ServiceRegistry.find(LoggerFactory.class);
        LOGGER_FACTORY = provider != null ? provider : Logger::getLogger;
    }

    public final Logger logger;

    private Log(String name) {
        this.logger = LOGGER_FACTORY.getLogger(name);
    }

    /**
     * Creates a new <code>Log</code> for the caller class.
     * Must be invoked from a static initializer
     */
    public static Log forCaller() {
        // Index 0 is the frame of forCaller itself, so index 1 is the frame that called it; the
        // assert runs only with assertions enabled and then rejects callers outside a static
        // initializer.
        var frame = new Throwable().getStackTrace()[1];
        assert "<clinit>".equals(frame.getMethodName());
        var caller = frame.getClassName();
        return new Log(caller);
    }

    public final void fine(String message, Object... params) {
        log(Level.FINE, null, message, params);
    }

    public final void config(String message, Object... params) {
        log(Level.CONFIG, null, message, params);
    }

    public final boolean isInfoLoggable() {
        return this.logger.isLoggable(Level.INFO);
    }

    public final void info(String message, Object... params) {
        log(Level.INFO, null, message, params);
    }

    public final void warn(String message, Object... params) {
        log(Level.WARNING, null, message, params);
    }

    public final void warnException(Exception e) {
        // The exception's message becomes the record message with no parameters.
        log(Level.WARNING, e, e.getMessage());
    }

    public final void severe(String message, Object... params) {
        log(Level.SEVERE, null, message, params);
    }

    public final void severeThrowable(Throwable e) {
        log(Level.SEVERE, e, e.getMessage());
    }

    public final void severeWith(Throwable e, String message, Object... params) {
        log(Level.SEVERE, e, message, params);
    }

    public void log(Level level, Throwable e, String message, Object... params) {
        if (this.logger.isLoggable(level)) {
            var record = new LogRecord(level, message);
            // The source class is the logger name, which for a Log made by forCaller is the
            // calling class's name.
            record.setSourceClassName(this.logger.getName());
            record.setThrown(e);
            // A call with no varargs gives an empty array, which leaves the record without
            // parameters.
            if (params.length > 0) {
                record.setParameters(params);
            }
            this.logger.log(record);
        }
    }
}
