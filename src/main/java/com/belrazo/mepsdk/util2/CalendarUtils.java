/*
 * Static helpers for weekday numbers, day spans and parsing compact date and time strings in a
 * given time zone.
 */
package com.belrazo.mepsdk.util2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import schedule.WeekdaySetting;

public class CalendarUtils {

    public static int getDayOfWeek(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives 0 for Sunday
        // through 6 for Saturday.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return dayOfWeek;
    }

    public static long daysBetween(Calendar from, Calendar to) {
        try {
            long diff = to.getTimeInMillis() - from.getTimeInMillis();
            // convert truncates toward zero: 47 hours gives 1 day, and a to that lies before from
            // gives a negative count.
            return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Parsing and the returned Calendar use the same zone, so the result is midnight of that day
     * in timeZone. A parse error returns null.
     */
    public static Calendar parseDate(String date, TimeZone timeZone) {
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        formatter.setTimeZone(timeZone);
        try {
            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(formatter.parse(date));
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isDayOfWeekMatch(Calendar calendar, WeekdaySetting weekdaySetting) {
        // The setting's value must use the same numbering as getDayOfWeek, 0 for Sunday through 6
        // for Saturday.
        return (calendar.get(Calendar.DAY_OF_WEEK) - 1) == Integer.valueOf(weekdaySetting.getValue());
    }

    /**
     * Only time fields are parsed, so the Calendar's date part is the epoch day in timeZone. A
     * parse error returns null.
     */
    public static Calendar parseTime(final String time, final TimeZone timeZone) {
        final DateFormat formatter = new SimpleDateFormat("HHmmss");
        formatter.setTimeZone(timeZone);
        try {
            final Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(formatter.parse(time));
            return calendar;
        } catch (final ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
