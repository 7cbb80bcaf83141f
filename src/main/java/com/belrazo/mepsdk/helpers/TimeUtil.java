/*
 * Calendar and duration helpers working in the device's default time zone. atNineAm and
 * roundUpToFiveMinutes adjust an instant through a Calendar. formatDuration breaks a millisecond
 * span into 30-day months, weeks, days, hours and minutes using string resources.
 * formatDurationOrNone wraps it with special texts for -1 and 0.
 */
package com.belrazo.mepsdk.helpers;

import android.content.res.Resources;
import android.text.TextUtils;

import app.resources.StringRes;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * Keeps the same calendar day in the default time zone and sets 09:00:00.000.
     */
    public static long atNineAm(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * -1 maps to duration_none and 0 to duration_zero. Any other value, including other negatives,
     * goes through formatDuration and is wrapped in duration_format. A negative or sub-minute
     * value therefore yields duration_format around an empty string.
     */
    public static String formatDurationOrNone(Resources resources, long duration) {
        return duration == -1 ? resources.getString(StringRes.duration_none) : duration == 0 ? resources.getString(StringRes.duration_zero) : resources.getString(StringRes.duration_format, formatDuration(resources, duration));
    }

    /**
     * Rounds up to the next five-minute mark and clears seconds and milliseconds. The minute is
     * moved before seconds are cleared, so 10:10:45 becomes 10:10:00, not 10:15.
     */
    public static Date roundUpToFiveMinutes(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // From 23:55 onward the result is clamped to 23:55, so it never rolls into the next day.
        if (hour == 23 && minute >= 55) {
            calendar.set(Calendar.MINUTE, 55);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
        if (minute < 55) {
            int remainder = minute % 10;
            // Adds 5 - r or 10 - r, with r = minute % 10; for example, 12 becomes 15, 17 becomes
            // 20, and 15 stays 15.
            calendar.add(Calendar.MINUTE, (remainder == 0 || remainder == 5) ? 0 : remainder < 5 ? 5 - remainder : 10 - remainder);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
        // Minutes 55 to 59 before 23:00 go to the next full hour, so 14:55 becomes 15:00 even
        // though it is already on a five-minute mark.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Splits the duration by integer division into 30-day months (2592000000 ms), 7-day weeks,
     * days, hours and minutes. Each non-zero part is appended with its singular or plural resource
     * and ", ", and leftover seconds are dropped. For example, 90061000 ms is 86400000 + 3600000 +
     * 61000, giving one day, one hour and one minute.
     */
    public static String formatDuration(Resources resources, long duration) {
        StringBuffer stringBuffer = new StringBuffer();
        int months = (int) (duration / 2592000000L);
        if (months > 0) {
            if (months == 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(resources.getString(StringRes.one_month, Integer.valueOf(months)));
                sb.append(", ");
                stringBuffer.append(sb.toString());
            } else if (months > 1) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(resources.getString(StringRes.n_months, Integer.valueOf(months)));
                sb2.append(", ");
                stringBuffer.append(sb2.toString());
            }
        }
        long afterMonths = duration % 2592000000L;
        int weeks = (int) (afterMonths / 604800000);
        if (weeks > 0) {
            if (weeks == 1) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(resources.getString(StringRes.one_week, Integer.valueOf(weeks)));
                sb3.append(", ");
                stringBuffer.append(sb3.toString());
            } else {
                StringBuilder sb4 = new StringBuilder();
                sb4.append(resources.getString(StringRes.n_weeks, Integer.valueOf(weeks)));
                sb4.append(", ");
                stringBuffer.append(sb4.toString());
            }
        }
        long afterWeeks = afterMonths % 604800000;
        int days = (int) (afterWeeks / 86400000);
        if (days > 0) {
            if (days == 1) {
                StringBuilder sb5 = new StringBuilder();
                sb5.append(resources.getString(StringRes.one_day, Integer.valueOf(days)));
                sb5.append(", ");
                stringBuffer.append(sb5.toString());
            } else if (days > 1) {
                StringBuilder sb6 = new StringBuilder();
                sb6.append(resources.getString(StringRes.n_days, Integer.valueOf(days)));
                sb6.append(", ");
                stringBuffer.append(sb6.toString());
            }
        }
        long afterDays = afterWeeks % 86400000;
        int hours = (int) (afterDays / 3600000);
        if (hours > 0) {
            if (hours == 1) {
                StringBuilder sb7 = new StringBuilder();
                sb7.append(resources.getString(StringRes.one_hour, Integer.valueOf(hours)));
                sb7.append(", ");
                stringBuffer.append(sb7.toString());
            } else if (hours > 1) {
                StringBuilder sb8 = new StringBuilder();
                sb8.append(resources.getString(StringRes.n_hours, Integer.valueOf(hours)));
                sb8.append(", ");
                stringBuffer.append(sb8.toString());
            }
        }
        int minutes = (int) ((afterDays % 3600000) / 60000);
        if (minutes > 0) {
            if (minutes == 1) {
                StringBuilder sb9 = new StringBuilder();
                sb9.append(resources.getString(StringRes.one_minute, Integer.valueOf(minutes)));
                sb9.append(", ");
                stringBuffer.append(sb9.toString());
            } else if (minutes > 1) {
                StringBuilder sb10 = new StringBuilder();
                sb10.append(resources.getString(StringRes.n_minutes, Integer.valueOf(minutes)));
                sb10.append(", ");
                stringBuffer.append(sb10.toString());
            }
        }
        String result = stringBuffer.toString();
        // Removes the final ", " separator. Under one minute nothing was appended, and the empty
        // string is returned as is.
        return !TextUtils.isEmpty(result) ? result.substring(0, result.length() - 2) : result;
    }
}
