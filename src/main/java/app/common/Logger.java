/*
 * Routes each SDK log line to the host's own logging by level, from verbose to error; each level
 * also has a form that takes a Throwable for lines reporting an exception.
 */
package app.common;

/**
 * Receives the SDK's log lines (see com.belrazo.util.Log.setLogger), one method per level.
 */
public interface Logger {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void verbose(String tag, String msg, Throwable th);

    void debug(String tag, String msg, Throwable th);

    void info(String tag, String msg, Throwable th);

    void warn(String tag, String msg, Throwable th);

    void error(String tag, String msg, Throwable th);
}
