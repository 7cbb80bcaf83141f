/*
 * Maps presence codes to string and color resources, and formats timestamps either as dates or as
 * relative age text. formatRelativeTime picks a unit from the age of the time. getRefreshDelay
 * uses the same thresholds to say how long that text stays valid, so the two methods must change
 * together.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import app.ApplicationDelegate;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.StringRes;
import theme.ThemeColors;

public final class TimeUtils {

    /**
     * Code 200 chooses between two strings by whether offlineTime equals "away". Codes other than
     * 100, 200 and 400 fall to StringRes.Sk.
     */
    public static int getPresenceStringRes(
            final int presence,
            final String offlineTime) {

        final int strId;

        switch (presence) {
            case 100:
                strId = StringRes.Ok;
                break;
            case 200:
                if ("away".equals(offlineTime)) {
                    strId = StringRes.P2;
                } else {
                    strId = StringRes.Pk;
                }
                break;
            case 400:
                strId = StringRes.Rk;
                break;
            default:
                strId = StringRes.Sk;
                break;
        }
        return strId;
    }

    /**
     * Codes 100 and 200 use fixed color resources. Any other code asks ThemeColors for ColorIds.d,
     * passing Color.TRANSPARENT as the fallback argument.
     */
    public static int getPresenceColor(
            final Context context,
            final int presence) {

        final int rId;
        switch (presence) {
            case 100:
                rId = ColorRes.o;
                return ContextCompat.getColor(context, rId);
            case 200:
                rId = ColorRes.l;
                return ContextCompat.getColor(context, rId);
            default:
                return ThemeColors.resolveColor(context, ColorIds.d, Color.TRANSPARENT);
        }
    }

    /**
     * @param time Target time to be formatted
     */
    public static String formatDateTime(final long time) {
        // Shows the year and date with an abbreviated month, in the app context's locale.
        int flags = DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(ApplicationDelegate.getContext(), time, flags);
    }

    public static String formatRelativeTime(long time) {
        // A time in the future gives a negative diff and falls into the first branch, which
        // reports 1.
        long diff = System.currentTimeMillis() - time;
        if (diff < 60000) {
            return ApplicationDelegate.getStringWithArgs(StringRes.He, 1);
        }
        if (diff < 60 * 60000) {
            // Units are floor-divided, so 150000 ms gives 2 minutes and 119 minutes gives 1 hour.
            return ApplicationDelegate.getStringWithArgs(StringRes.He, Math.floorDiv(diff, 60000L));
        }
        if (diff < 24 * 60 * 60000) {
            return ApplicationDelegate.getStringWithArgs(StringRes.Ge, Math.floorDiv(diff, 3600000L));
        }
        if (diff < 7 * 24 * 60 * 60000) {
            return ApplicationDelegate.getStringWithArgs(StringRes.Fe, Math.floorDiv(diff, 86400000L));
        }
        // The 4L keeps the product long: four weeks is 2,419,200,000 ms, which is above the int
        // maximum, so int arithmetic would overflow.
        if (diff < 4L * 7 * 24 * 60 * 60000) {
            return ApplicationDelegate.getStringWithArgs(StringRes.Ie, Math.floorDiv(diff, 604800000L));
        }
        // At four weeks or more, the text switches to a numeric date with year, wrapped in the
        // StringRes.Ee string.
        String dateTime = DateUtils.formatDateTime(ApplicationDelegate.getContext(), time,
                DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NUMERIC_DATE
        );
        return ApplicationDelegate.getStringWithArgs(StringRes.Ee, dateTime);
    }

    // Milliseconds until the relative text of the time changes, or -1 once it shows a date.
    public static long getRefreshDelay(long time){
        long diff = System.currentTimeMillis() - time;
        if (diff < 60000) {
            return 60000 - diff;
        } else if (diff < 60 * 60000) {
            // Each branch returns the time left to the next whole unit of diff, for the unit
            // formatRelativeTime shows in that range. Example: a diff of 150000 ms is 2 minutes
            // plus 30000 ms, so the text changes to 3 in 30000 ms.
            return 60000 - diff % 60000;
        } else if (diff < 24 * 60 * 60000) {
            return 60 * 60000 - diff % (60 * 60000);
        } else if (diff < 7 * 24 * 60 * 60000) {
            return 24 * 60 * 60000 - diff % (24 * 60 * 60000);
        } else if (diff < 4L * 7 * 24 * 60 * 60000) {
            return 7 * 24 * 60 * 60000 - diff % (7 * 24 * 60 * 60000);
        }
        return -1;
    }
}
