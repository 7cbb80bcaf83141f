package recurrence;

import java.util.Locale;

/**
 * A local date and time of a recurring meet's occurrence, written the way the series' exdate
 * list holds it (iCalendar DATE-TIME form, e.g. 20240605T093000). Month is 1-based.
 */
public class RecurrenceDateTime {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public RecurrenceDateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", year, month, day, hour, minute, second);
    }
}
