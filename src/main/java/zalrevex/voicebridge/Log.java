/*
 * Routes log messages to SLF4J, which is looked up reflectively once at class load, and falls back
 * to timestamped stdout lines when SLF4J is missing, disabled by the system property, or a
 * reflective call throws. Each level method first tries call with its resolved logger method, and
 * prints only when call reports failure.
 */
package zalrevex.voicebridge;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs through SLF4J when it can be found, looked up reflectively; otherwise, or when the system
 * property {@code zalrevex.voicebridge.stdoutLog} is set, to plain stdout.
 */
final class Log {
    private static final String NAME = "zalrevex_voicebridge";

    private static final Object LOGGER;
    private static final Method INFO;
    private static final Method WARN;
    private static final Method ERROR;
    private static final Method ERROR_WITH_CAUSE;

    static {
        Object logger = null; Method info = null, warn = null, error = null, errorCause = null;
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case; in
        // that case the SLF4J lookup is skipped entirely.
        if (!Boolean.getBoolean("zalrevex.voicebridge.stdoutLog")) {
            try {
                Class<?> loggerType = Class.forName("org.slf4j.Logger");
                Class<?> factory = Class.forName("org.slf4j.LoggerFactory");
                logger = factory.getMethod("getLogger", String.class).invoke(null, NAME);
                info = loggerType.getMethod("info", String.class);
                warn = loggerType.getMethod("warn", String.class);
                error = loggerType.getMethod("error", String.class);
                errorCause = loggerType.getMethod("error", String.class, Throwable.class);
            } catch (Throwable ignored) {
                // Any failed lookup clears the logger, so call returns false for every level, even
                // for methods that did resolve.
                logger = null; // no usable SLF4J — fall through to stdout
            }
        }
        LOGGER = logger; INFO = info; WARN = warn; ERROR = error; ERROR_WITH_CAUSE = errorCause;
    }

    private Log() {}

    static void info(String message) {
        if (!call(INFO, message, null)) print("INFO", message, null);
    }

    static void warn(String message) {
        if (!call(WARN, message, null)) print("WARN", message, null);
    }

    static void error(String message, Throwable cause) {
        // A null cause goes to the one-argument error overload, so both overloads must resolve for
        // error logging through SLF4J.
        boolean done = cause == null ? call(ERROR, message, null)
                                     : call(ERROR_WITH_CAUSE, message, cause);
        if (!done) print("ERROR", message, cause);
    }

    private static boolean call(Method method, String message, Throwable cause) {
        if (LOGGER == null || method == null) return false;
        try {
            if (cause == null) method.invoke(LOGGER, message);
            else method.invoke(LOGGER, message, cause);
            return true;
        } catch (Throwable t) {
            return false; // degrade to stdout silently
        }
    }

    /**
     * Synchronized so concurrent callers' message lines and stack traces do not interleave; a new
     * SimpleDateFormat per call avoids sharing that non-thread-safe class.
     */
    private static synchronized void print(String level, String message, Throwable cause) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        System.out.println("[" + time + "] [" + level + "] [" + NAME + "] " + message);
        if (cause != null) cause.printStackTrace(System.out);
        System.out.flush();
    }
}
