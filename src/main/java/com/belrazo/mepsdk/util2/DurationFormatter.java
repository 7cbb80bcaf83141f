package com.belrazo.mepsdk.util2;

import android.content.Context;

import app.resources.StringRes;

public class DurationFormatter {

    /**
     * duration is in milliseconds. Anything under one minute, including zero or negative, shows
     * one minute. Otherwise hours come first, then minutes rounded up: 3,661,000 gives 1 hour 2
     * minutes. 7,200,000 gives 2 hours and no minute part.
     */
    public static String formatDuration(Context context, long duration) {
        StringBuffer sb = new StringBuffer();
        if (duration < 1000 * 60) {
            sb.append(context.getString(StringRes.durationMinute, 1));
        } else if (duration >= 1000) {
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
}
