/*
 * Turns millisecond lengths into text. formatDuration builds a localized hours-and-minutes string
 * rounded up to whole minutes, while format renders a clock reading, either through a
 * SimpleDateFormat pattern in UTC or through the platform's elapsed-time form.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.resources.StringRes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DurationFormatter {

    public static String formatDuration(Context context, long duration) {
        StringBuffer sb = new StringBuffer();
        // Anything under one minute, including zero and negative values, shows as one minute.
        if (duration < 1000 * 60) {
            sb.append(context.getString(StringRes.durationMinute, 1));
        } else if (duration >= 1000) {
            // Rounds up to a whole minute: 61000 ms becomes 120000, while 3600000 stays as it is.
            duration = (duration + 60 * 1000 - 1) / (60 * 1000) * (60 * 1000);
            // Example: 5400000 ms (90 minutes) gives hour 1 with the singular resource, leaves
            // 1800000, then min 30, so the text reads as one hour followed by 30 minutes.
            long hour = duration / (60 * 60 * 1000);
            if (hour > 0) {
                duration -= hour * (60 * 60 * 1000);
                if (hour > 1) {
                    sb.append(context.getString(StringRes.durationHours, hour));
                } else {
                    sb.append(context.getString(StringRes.durationHour, hour));
                }
                sb.append(' ');
            }
            long min;
            if (duration % (60 * 1000) == 0) {
                min = duration / (60 * 1000);
            } else {
                min = duration / (60 * 1000) + 1;
            }
            // An exact number of hours leaves min at 0, so only the hour text is written and the
            // string ends with the space appended after it.
            if (min > 0) {
                if (min > 1) {
                    sb.append(context.getString(StringRes.durationMinutes, min));
                } else {
                    sb.append(context.getString(StringRes.durationMinute, min));
                }
            }
        }
        return sb.toString();
    }

    /**
     * A recording or voice message length as a clock reading: the pattern (such as "m:ss" or "s")
     * is applied to the duration as a UTC time of day; an empty pattern gives the elapsed-time
     * form (MM:SS, or H:MM:SS from one hour on).
     */
    public static String format(long millis, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            // With a null or empty pattern, the seconds are truncated: 65999 ms gives "01:05".
            return DateUtils.formatElapsedTime(millis / 1000);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // With UTC, the Date's time of day equals the duration regardless of the device zone, so
        // 90000 ms with "m:ss" gives "1:30".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Passes straight through to format with the same arguments.
     */
    public static String formatDuration(long millis, String pattern) {
        return format(millis, pattern);
    }
}
