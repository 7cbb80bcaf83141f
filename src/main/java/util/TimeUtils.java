package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a duration in milliseconds with a date pattern such as "mm:ss" or "m:ss".
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static String format(long durationMs, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // A duration, not a time of day: format it from the epoch in UTC.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(durationMs));
    }
}
