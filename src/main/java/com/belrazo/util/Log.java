/*
 * Formats a message with its arguments, filters it by level, and writes the line to a pluggable
 * Logger or to android.util.Log. Every public level method goes through log, which filters, fills
 * placeholders and routes the line, in that order.
 */
package com.belrazo.util;

import app.common.Logger;

/**
 * The SDK's log. Messages take "{}" placeholders filled from the arguments in order; a Throwable
 * left over as the last argument is passed on as the line's throwable. Levels follow
 * app.logging.LogLevel: a line is written when its level is at or below the set level (NONE = 100
 * writes nothing). Lines go to the Logger set with setLogger, else to android.util.Log.
 */
public final class Log {
    public static final int NONE = 100;
    public static final int ERROR = 200;
    public static final int WARN = 300;
    public static final int INFO = 400;
    public static final int DEBUG = 500;
    public static final int VERBOSE = 600;

    /**
     * Defaults to VERBOSE, so every line is written until setLogLevel lowers the level.
     */
    private static volatile int sLevel = VERBOSE;
    private static volatile Logger sLogger;

    private Log() {
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void v(String tag, String msg, Object... args) {
        log(VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(ERROR, tag, msg, args);
    }

    private static void log(int level, String tag, String msg, Object[] args) {
        // Higher numbers are chattier. With the level at WARN (300), an INFO (400) line returns
        // here while an ERROR (200) line is written.
        if (level > sLevel) {
            return;
        }
        Throwable th = null;
        StringBuilder sb = new StringBuilder();
        int used = 0;
        if (msg != null) {
            int from = 0;
            int at;
            // Fills placeholders left to right until either placeholders or arguments run out.
            // Extra "{}" stay in the text literally, and extra arguments are not appended.
            while (args != null && used < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
        }
        // Only a Throwable that no placeholder used counts. "x={}" with (5, e) gives the text
        // "x=5" and the throwable e, while "x={} {}" with the same arguments prints e into the
        // text and passes no throwable.
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            th = (Throwable) args[args.length - 1];
        }
        String text = sb.toString();
        // Read once into a local, so a concurrent setLogger cannot swap the logger between the
        // null check and the call.
        Logger logger = sLogger;
        if (logger != null) {
            switch (level) {
                case VERBOSE:
                    if (th == null) logger.verbose(tag, text); else logger.verbose(tag, text, th);
                    break;
                case DEBUG:
                    if (th == null) logger.debug(tag, text); else logger.debug(tag, text, th);
                    break;
                case INFO:
                    if (th == null) logger.info(tag, text); else logger.info(tag, text, th);
                    break;
                case WARN:
                    if (th == null) logger.warn(tag, text); else logger.warn(tag, text, th);
                    break;
                // ERROR and any level value not named above are logged as errors.
                default:
                    if (th == null) logger.error(tag, text); else logger.error(tag, text, th);
                    break;
            }
            return;
        }
        int priority;
        switch (level) {
            case VERBOSE:
                priority = android.util.Log.VERBOSE;
                break;
            case DEBUG:
                priority = android.util.Log.DEBUG;
                break;
            case INFO:
                priority = android.util.Log.INFO;
                break;
            case WARN:
                priority = android.util.Log.WARN;
                break;
            default:
                priority = android.util.Log.ERROR;
                break;
        }
        // println takes no throwable, so the stack trace is appended to the text instead.
        android.util.Log.println(priority, tag, th == null ? text : text + '\n' + android.util.Log.getStackTraceString(th));
    }
}
