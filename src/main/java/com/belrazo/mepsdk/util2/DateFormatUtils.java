/*
 * Converts between epoch milliseconds and hyphen-joined year-month-day text in the device's
 * default calendar and time zone; parseDate reads back what formatDate writes.
 */
package com.belrazo.mepsdk.util2;

import java.util.Calendar;
import java.util.Date;

public class DateFormatUtils {

    public static String formatDate(long timeInMillis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        // Calendar months count from zero, so one is added here and subtracted again in parseDate;
        // single digits get a leading zero, e.g. 3 becomes "03".
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DAY_OF_MONTH);

        return "" + calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0"+month: month) + "-" + (date < 10 ? "0"+date: date);
    }

    public static Date parseDate(String date){
        Calendar calendar = Calendar.getInstance();
        String[] chunks = date.split("-");
        // Time fields and milliseconds are zeroed, so the result is local midnight of that day.
        calendar.set(Integer.parseInt(chunks[0]), Integer.parseInt(chunks[1]) -1, Integer.parseInt(chunks[2]), 0, 0, 0 );
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
