/*
 * Builds the date and time strings shown to the user from millisecond timestamps, read in the
 * device's default time zone. Most day tests go through daysBetween, which counts calendar days
 * between local midnights. The today, tomorrow, yesterday and last-week checks compare that count
 * with the clock at call time, so one timestamp can change label when the day rolls over.
 * Formatters choose DateUtils flags from those tests and from isSameYearAsNow, adding the year
 * only for other years, and take labels from string resources through the application context.
 * Several methods chain into one another, for example formatTodayShortcut to formatTodayOrDate to
 * formatDayLabel to formatChatTimestamp.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.ApplicationDelegate;

import app.resources.PluralRes;
import app.resources.StringRes;

public class DateFormatter {
    /**
     * Positive when dateTo is on a later local day. Both times are cut to midnight before
     * subtracting. So 23:00 one day to 01:00 the next counts as 1 though only two hours apart, and
     * 01:00 to 23:00 on the same day counts as 0.
     */
    public static long daysBetween(long dateFrom, long dateTo) {
        Calendar from = Calendar.getInstance(Locale.getDefault());
        from.setTimeInMillis(dateFrom);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);

        Calendar to = Calendar.getInstance(Locale.getDefault());
        to.setTimeInMillis(dateTo);
        to.set(Calendar.HOUR_OF_DAY, 0);
        to.set(Calendar.MINUTE, 0);
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);

        // rounded, as a day across a daylight saving change is not 24 hours long
        long days = Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000d);

        return days;
    }
    /** A time of 0 or less means none was set (a todo with no due date, for one). */
    public static boolean isUnset(long time) {
        return time <= 0;
    }

    /**
     * Compared with the current clock, so the result for a fixed timestamp changes at local
     * midnight.
     */
    public static boolean isToday(long date) {
        return daysBetween(System.currentTimeMillis(), date) == 0;
    }

    /**
     * A count of -1 means dateTo is on the local day before now; isTomorrow below looks for +1.
     */
    public static boolean isYesterday(long date) {
        return daysBetween(System.currentTimeMillis(), date) == -1;
    }

    public static boolean isTomorrow(long date) {
        return  daysBetween(System.currentTimeMillis(), date) == 1;
    }

    /**
     * Abbreviated date, with the year only for another year. formatYearAware and formatDateShort
     * use the same flags.
     */
    public static String formatDateLong(final long timestamp) {
        Context context = ApplicationDelegate.getContext();
        final int format = isSameYearAsNow(timestamp) ?
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL:
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;

        return DateUtils.formatDateTime(context, timestamp, format);
    }

    /**
     * Formats today, tomorrow and yesterday as labels, a day of the last week as its weekday,
     * otherwise the date, with the year if it is another year.
     */
    public static String formatRelative(long timestamp, boolean shortDate, boolean precise) {
        return formatRelativeWithTime(timestamp, shortDate, true, precise);
    }

    public static String formatYearAware(long timestamp) {
        Context context = ApplicationDelegate.getContext();

        int format;
        if (isSameYearAsNow(timestamp)) {
            format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        }
        else {
            format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        }

        return DateUtils.formatDateTime(context, timestamp, format);
    }

    /**
     * No branch sets a time flag. computePrecise only matters for another year, where it switches
     * to numeric date flags without FORMAT_SHOW_YEAR.
     */
    public static String formatDateMaybeTime(final long timestamp, boolean computePrecise) {
        Context context = ApplicationDelegate.getContext();
        final int format;

        if (isSameYearAsNow(timestamp)) {
            format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        }
        else if (computePrecise) {
            format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        else {
            format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        }

        return DateUtils.formatDateTime(context, timestamp, format);
    }

    public static String formatRelativeWithTime(long timestamp, boolean shortDate, boolean today,
                                                boolean computePrecise) {
        return formatRelativeFull(timestamp, shortDate, today, computePrecise, true/*WithTomorrow*/);
    }

    /**
     * Branch order decides the label. 0 gives today, 1 gives tomorrow only when showTomorrow is
     * set, and -1 always gives yesterday. The today flag only enables the weekday form for 2 to 6
     * days back. Anything else gets a date, with the year or a numeric date only for other years.
     * With showTomorrow off, a timestamp one day ahead falls through to the date branches.
     */
    public static String formatRelativeFull(long timestamp, boolean shortDate, boolean today,
                                                    boolean computePrecise, boolean showTomorrow){
        long differenceInDays = daysBetween(System.currentTimeMillis(), timestamp);
        Context context = ApplicationDelegate.getContext();
        final String result;
        if (differenceInDays == 0) {
            if (shortDate) {
                // formatTodayOrDate with true gives the time of day here: daysBetween found the
                // same local day, so DateUtils.isToday also holds.
                result = formatTodayOrDate(timestamp, true);
            } else {
                result = context.getString(StringRes.TODAY);
            }
        } else if (differenceInDays == 1 && showTomorrow) {
            result = context.getString(StringRes.TOMORROW);
        } else if (differenceInDays == -1) {
            result = context.getString(StringRes.YESTERDAY);
        } else if (isWithinLastWeek(timestamp) && today) {
            result = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (isSameYearAsNow(timestamp)) {
            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            result = DateUtils.formatDateTime(context, timestamp, flags);
        } else {
            final int flags = computePrecise ? (DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE)
                    : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            result = DateUtils.formatDateTime(context, timestamp, flags);
        }
        return result;
    }

    /**
     * Whole weeks first, then whole days of what remains, joined by a space; time below a day is
     * dropped. For example, 10 days gives the one-week plural string followed by the three-day
     * string. 36 hours gives just one day. Zero, negative or under-a-day durations give an empty
     * string.
     */
    public static String formatDuration(Context context, long duration) {
        String durationStr = "";

        if(duration > 0){
            if (duration >= 604800000L) {
                int weeks = (int) (duration / 604800000L);
                durationStr = durationStr + context.getResources().getQuantityString(PluralRes.WEEKS, weeks, weeks);
                // Keeping only the remainder stops the days part from recounting the weeks: 10
                // days leaves 3 days here, not 10.
                duration = duration % 604800000L;
            }

            if(duration >= 86400000L){
                int days = (int) (duration / 86400000L);

                if (!TextUtils.isEmpty(durationStr)) {
                    durationStr += " ";
                }
                durationStr = durationStr + context.getResources().getQuantityString(PluralRes.DAYS, days, days);
            }
        }

        return durationStr;
    }

    /**
     * showLeadingOn overrides every other case. The today, tomorrow and yesterday strings get the
     * time of day; other days are passed a date built with today and showTomorrow off, so no weekday
     * or relative label appears inside.
     */
    public static String formatRelativeLabel(Context context, long calendar, boolean showLeadingOn){
        String formatter = null;

        if (showLeadingOn) {
            formatter = context.getString(StringRes.ON_DATE, formatDateMaybeTime(calendar, false));
        } else if (isToday(calendar)) {
            formatter = context.getString(StringRes.TODAY_AT, formatFullTimestamp(calendar));
        } else if (isTomorrow(calendar)) {
            formatter = context.getString(StringRes.TOMORROW_AT, formatFullTimestamp(calendar));
        } else {
            // Reached only for times that are neither today nor tomorrow. The clock comparison
            // splits past from future, so only a past time is tested for yesterday. Every future
            // time reaching here is at least two days ahead.
            if (calendar < System.currentTimeMillis()) {
                if (isYesterday(calendar)) {
                    formatter = context.getString(StringRes.YESTERDAY_AT, formatFullTimestamp(calendar));
                } else {
                    formatter = context.getString(StringRes.PAST_ON_DATE,
                            formatRelativeFull(calendar,
                                    false/*shortDate*/,
                                    false/*today*/,
                                    false/*computePrecise*/,
                                    false/*showTomorrow*/));
                }
            } else {
                formatter = context.getString(StringRes.ON_DATE,
                        formatRelativeFull(calendar,
                                false/*shortDate*/,
                                false/*today*/,
                                false/*computePrecise*/,
                                false/*showTomorrow*/));
            }
        }
        return formatter;
    }

    public static String formatRelativeShort(long timestamp) {
        return formatRelative(timestamp, false, false);
    }

    public static String formatDayLabel(long timestamp, boolean todayLabel) {
        return formatChatTimestamp(timestamp, true, todayLabel);
    }

    /**
     * True only for 1 to 6 days back. Exactly 7 days back gives -7 and is excluded, as are today
     * and any future day.
     */
    public static boolean isWithinLastWeek(long timestamp) {
        long differenceInDays = daysBetween(System.currentTimeMillis(), timestamp);
        return differenceInDays > -7
                && differenceInDays < 0;
    }

    /**
     * Compares calendar years in the default time zone, so 31 December and 1 January count as
     * different years though a day apart.
     */
    public static boolean isSameYear(long timestamp, long historyTime) {
        Calendar historyCal = Calendar.getInstance();
        historyCal.setTime(new Date(historyTime));

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(timestamp);

        return messageCalendar.get(Calendar.YEAR) == historyCal.get(Calendar.YEAR);
    }

    /**
     * Every branch shows the time of day. montageDay only adds the TODAY prefix for today, and
     * fullDetails enables the weekday form for the last week; the later branches add the year only
     * for another year.
     */
    public static String formatChatTimestamp(long timestamp, boolean montageDay, boolean fullDetails) {
        String formatString;
        Context context = ApplicationDelegate.getContext();
        // Today is tested with DateUtils.isToday, while tomorrow and yesterday use daysBetween
        // against the current time.
        if (DateUtils.isToday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_NUMERIC_DATE
                    | AndroidUtils.getTimeFormatFlag(context);

            if (montageDay) {
                formatString = context.getString(StringRes.TODAY) + ", " + DateUtils.formatDateTime(context, timestamp, flags);
            } else {
                formatString = DateUtils.formatDateTime(context, timestamp, flags);
            }
        } else if (isTomorrow(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_NUMERIC_DATE
                    | AndroidUtils.getTimeFormatFlag(context);

            formatString = context.getString(StringRes.TOMORROW) + ", " + DateUtils.formatDateTime(context, timestamp, flags);
        } else if (isYesterday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_NUMERIC_DATE
                    | AndroidUtils.getTimeFormatFlag(context);

            formatString = context.getString(StringRes.YESTERDAY) + ", " + DateUtils.formatDateTime(context, timestamp, flags);
        } else if (isWithinLastWeek(timestamp) && fullDetails) {
            // The weekday and the time are formatted in two calls and joined with ", ".
            formatString = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY) + ", " +
                    DateUtils.formatDateTime(context, timestamp,
                            DateUtils.FORMAT_SHOW_TIME
                                    | AndroidUtils.getTimeFormatFlag(context));

        } else if (isSameYearAsNow(timestamp)) {
            formatString = DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME
                            | AndroidUtils.getTimeFormatFlag(context));
        } else {
            formatString = DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME
                            | AndroidUtils.getTimeFormatFlag(context));
        }

        return formatString;
    }

    /**
     * Same comparison as isSameYear, with the current time as the second value.
     */
    public static boolean isSameYearAsNow(long timestamp) {
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(new Date(System.currentTimeMillis()));
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(timestamp);
        return messageCalendar.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR);
    }

    /**
     * When doNotFormatDay is false, or the time is not today, control goes through
     * formatDayLabelDefault and formatDayLabel into formatChatTimestamp with both flags true. That
     * path puts the TODAY label before today's time and uses the weekday form for the last week.
     */
    public static String formatTodayOrDate(long timestamp, boolean doNotFormatDay) {
        if (DateUtils.isToday(timestamp) && doNotFormatDay) {
            Context context = ApplicationDelegate.getInstance().getApplication();
            int flags = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_NUMERIC_DATE
                    | AndroidUtils.getTimeFormatFlag(context);
            return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), timestamp, flags);
        } else {
            return formatDayLabelDefault(timestamp);
        }
    }

    public static String formatDayLabelDefault(long timestamp) {
        return formatDayLabel(timestamp, true);
    }

    /**
     * Date and time together, abbreviated, with the year only for another year.
     */
    public static String formatTimeOrDate(long timestamp) {
        Context context = ApplicationDelegate.getContext();
        final int format;
        if (isSameYearAsNow(timestamp)) {
            format = AndroidUtils.getTimeFormatFlag(context)
                    | DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL;
        } else {
            format = AndroidUtils.getTimeFormatFlag(context)
                    | DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_ABBREV_ALL;
        }

        return DateUtils.formatDateTime(context, timestamp, format);
    }

    public static String formatDateShort(final long timestamp) {
        Context context = ApplicationDelegate.getContext();
        int format = isSameYearAsNow(timestamp) ?
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL:
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;

        return DateUtils.formatDateTime(context, timestamp, format);
    }

    /**
     * Passing false always takes the formatChatTimestamp path, so even today's time carries the
     * TODAY prefix.
     */
    public static String formatTodayShortcut(long timestamp) {
        return formatTodayOrDate(timestamp, false);
    }

    /**
     * Same flags as the today branch of formatChatTimestamp. formatRelativeLabel fills its
     * TODAY_AT, TOMORROW_AT and YESTERDAY_AT strings with this.
     */
    public static String formatFullTimestamp(long timestamp) {
        Context context = ApplicationDelegate.getInstance().getApplication();
        int flags = DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NUMERIC_DATE
                | AndroidUtils.getTimeFormatFlag(context);
        return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), timestamp, flags);
    }
}
