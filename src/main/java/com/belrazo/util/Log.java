package com.belrazo.util;

/**
 * Logging with "{}" placeholders, each filled by the next argument in turn; a Throwable left over
 * after the placeholders is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String message, Object... args) {
        log(android.util.Log.VERBOSE, tag, message, args);
    }

    public static void d(String tag, String message, Object... args) {
        log(android.util.Log.DEBUG, tag, message, args);
    }

    public static void i(String tag, String message, Object... args) {
        log(android.util.Log.INFO, tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        log(android.util.Log.WARN, tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        log(android.util.Log.ERROR, tag, message, args);
    }

    private static void log(int priority, String tag, String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        String text = String.valueOf(message);
        int from = 0;
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append('\n').append(android.util.Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        android.util.Log.println(priority, tag, sb.toString());
    }
}
