package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day checks and short texts for the times that lists and feeds show: due dates, activity times,
 * read receipts and time zones. Times are epoch milliseconds in the device's time zone; a time of
 * 0 or less means "no date". Dates and times use the device locale's formats.
 */
public final class CountFormatter {

    /** Feeds closer than this to the first feed of a group stay in that group. */
    private static final long TIME_GROUP_MILLIS = 5 * DateUtils.MINUTE_IN_MILLIS;

    private CountFormatter() {
    }

    private static Calendar calendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static boolean isDayFromToday(long time, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return isSameDay(time, day.getTimeInMillis());
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = calendar(first);
        Calendar b = calendar(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDate(long first, long second) {
        return isSameDay(first, second);
    }

    public static boolean isToday(long time) {
        return isDayFromToday(time, 0);
    }

    public static boolean isYesterday(long time) {
        return isDayFromToday(time, -1);
    }

    public static boolean isTomorrow(long time) {
        return isDayFromToday(time, 1);
    }

    /** In the current calendar week of the locale. */
    public static boolean isThisWeek(long time) {
        Calendar now = Calendar.getInstance();
        Calendar other = calendar(time);
        now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
        other.set(Calendar.DAY_OF_WEEK, other.getFirstDayOfWeek());
        return isSameDay(now.getTimeInMillis(), other.getTimeInMillis());
    }

    public static boolean isZeroTimestamp(long time) {
        return time == 0;
    }

    public static boolean isValidDate(long time) {
        return time > 0;
    }

    /** A date that is set and already past. */
    public static boolean isExpired(long due) {
        return due > 0 && due < System.currentTimeMillis();
    }

    public static boolean isOverdue(long due) {
        return isExpired(due);
    }

    /** Due later today. */
    public static boolean isDueToday(long due) {
        return due >= System.currentTimeMillis() && isToday(due);
    }

    public static boolean isExpiringToday(long due) {
        return isDueToday(due);
    }

    /** Due within the next 24 hours. */
    public static boolean isDueSoon(long due) {
        long now = System.currentTimeMillis();
        return due >= now && due - now <= DateUtils.DAY_IN_MILLIS;
    }

    /** The due time of a task; 0 when none is set. */
    public static long parseDueTime(long due) {
        return due > 0 ? due : 0;
    }

    /** Whether time belongs to the group that starts at groupStart. */
    public static boolean isSameTimeGroup(long groupStart, long time) {
        return Math.abs(time - groupStart) < TIME_GROUP_MILLIS;
    }

    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    /** The time for today, else the date (short or medium style). */
    public static String formatTime(long time, boolean shortDate) {
        return format(time, shortDate, false);
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    public static String formatDateTime(long time, boolean shortDate) {
        int style = shortDate ? DateFormat.SHORT : DateFormat.MEDIUM;
        return DateFormat.getDateTimeInstance(style, DateFormat.SHORT).format(new Date(time));
    }

    public static String formatDateTime(long time, boolean shortDate, boolean withSeconds) {
        int dateStyle = shortDate ? DateFormat.SHORT : DateFormat.MEDIUM;
        int timeStyle = withSeconds ? DateFormat.MEDIUM : DateFormat.SHORT;
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(new Date(time));
    }

    /** The time for today, else the date and time. */
    public static String formatTimestamp(long time) {
        return format(time, false, true);
    }

    /** The time for today, else the date (short or medium style) and time. */
    public static String formatTimestamp(long time, boolean shortDate) {
        return format(time, shortDate, true);
    }

    /** The time for today, else the short date. */
    public static String formatTimeLabel(long time) {
        return format(time, true, false);
    }

    /**
     * The time alone for today; other days give the date (short or medium style), followed by
     * the time when withTime is set.
     */
    public static String format(long time, boolean shortDate, boolean withTime) {
        if (isToday(time)) {
            return formatTime(time);
        }
        if (withTime) {
            return formatDateTime(time, shortDate);
        }
        return DateFormat.getDateInstance(shortDate ? DateFormat.SHORT : DateFormat.MEDIUM).format(new Date(time));
    }

    public static String formatCount(long time, boolean shortDate) {
        return format(time, shortDate, false);
    }

    /** A count in the locale's digits and grouping. */
    public static String formatCount(int count) {
        return NumberFormat.getIntegerInstance().format(count);
    }

    /** A due time carried as text (epoch milliseconds): its date and time, or null when there is none. */
    public static String format(String dueAt) {
        if (dueAt == null) {
            return null;
        }
        try {
            long time = Long.parseLong(dueAt.trim());
            return time > 0 ? formatDateTime(time, false) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The current time as a name part, such as 20240131_154501. */
    public static String formatCurrentTime(Context context) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String format(Context context) {
        return formatCurrentTime(context);
    }

    public static String formatDateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** How long ago then was, seen at now ("5 minutes ago"). */
    public static String formatElapsedTime(long now, long then) {
        return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** How far the due time is from now ("in 3 hours"); shortDate abbreviates the units. */
    public static String formatCountdown(long due, boolean shortDate) {
        int flags = shortDate ? DateUtils.FORMAT_ABBREV_RELATIVE : 0;
        return DateUtils.getRelativeTimeSpanString(due, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
    }

    /** The zone's current offset from GMT, such as GMT+05:30. */
    public static String formatTimeZone(TimeZone timeZone) {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** The zone's short name now, such as PST or PDT. */
    public static String getTimeZoneCode(TimeZone timeZone) {
        boolean daylight = timeZone.inDaylightTime(new Date());
        return timeZone.getDisplayName(daylight, TimeZone.SHORT);
    }
}
