/*
 * Checks the static helpers of CountFormatter against times measured from the current clock:
 * whether a due time counts as soon or expired, the due-time text made from a millisecond string,
 * a time zone written as a GMT offset, and whether two times fall in the same five-minute group.
 */
package com.belrazo.mepsdk.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
// A plain Application: no SDK start-up needed here.
@Config(application = android.app.Application.class)
public class CountFormatterTest {

    /**
     * One hour in milliseconds, used to place due times relative to now.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void dueSoonMeansWithinTheNextDayAndNotPast() {
        // Read once so that every offset below is measured from the same instant.
        long now = System.currentTimeMillis();
        // Two hours ahead is due soon. Twenty-five hours ahead is beyond the next day, and an hour
        // ago is already past, so neither is due soon.
        assertTrue(CountFormatter.isDueSoon(now + 2 * HOUR));
        assertFalse(CountFormatter.isDueSoon(now + 25 * HOUR));
        assertFalse(CountFormatter.isDueSoon(now - HOUR));
        assertTrue(CountFormatter.isExpired(now - HOUR));
        // Zero counts as no date, so it is not expired even though it lies in the past.
        assertFalse(CountFormatter.isExpired(0));
    }

    @Test
    public void dueTimeTextIsNullWithoutADate() {
        // Text that is not a number, and a zero time, both yield null. A real millisecond string
        // is formatted like formatDateTime with false.
        assertNull(CountFormatter.format("not a time"));
        assertNull(CountFormatter.format("0"));
        assertEquals(CountFormatter.formatDateTime(1_700_000_000_000L, false), CountFormatter.format("1700000000000"));
    }

    @Test
    public void timeZoneOffsetIsWrittenAsGmtHoursAndMinutes() {
        // Half-hour offsets keep their minutes, and western zones get a minus sign.
        assertEquals("GMT+05:30", CountFormatter.formatTimeZone(TimeZone.getTimeZone("Asia/Kolkata")));
        assertEquals("GMT-03:00", CountFormatter.formatTimeZone(TimeZone.getTimeZone("America/Sao_Paulo")));
    }

    @Test
    public void feedsWithinFiveMinutesOfTheGroupStartShareItsGroup() {
        long start = 1_700_000_000_000L;
        // The group boundary is exclusive: four minutes after the start shares the group, while
        // exactly five minutes does not.
        assertTrue(CountFormatter.isSameTimeGroup(start, start + 4 * 60_000L));
        assertFalse(CountFormatter.isSameTimeGroup(start, start + 5 * 60_000L));
    }
}
