/*
 * Formats a millisecond timestamp as an abbreviated date that includes the year, using the
 * application context for locale-aware output.
 */
package com.belrazo.mepsdk.helpers;

import android.text.format.DateUtils;

import app.ApplicationDelegate;

import java.util.Calendar;

public class DateTimeUtil {

    public static String formatTime(long time) {
        // The Calendar round trip hands back the same millisecond value, so the formatted instant
        // equals the input.
        Calendar activeCalendar = Calendar.getInstance();
        activeCalendar.setTimeInMillis(time);
        CharSequence relativeTradeTime = DateUtils.formatDateTime(
                ApplicationDelegate.getInstance().getApplication(),
                activeCalendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        return relativeTradeTime.toString();
    }
}
