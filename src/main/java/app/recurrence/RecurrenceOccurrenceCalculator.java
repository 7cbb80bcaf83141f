/*
 * Expands a recurrence rule from an event start into the start times, in epoch milliseconds, that
 * fall inside a range. getOccurrenceTimes turns the start into a date-time in the event's zone,
 * lets the ical recurrence iterator produce occurrences, and converts each back through toMillis,
 * which reads them in the app's default zone rather than the event's. Occurrences whose date
 * appears in the exception string are dropped, and any exception during expansion yields an empty
 * array.
 */
package app.recurrence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import occurrence.OccurrenceCalculator;

import com.google.ical.iter.RecurrenceIteratorFactory;

import com.belrazo.mepsdk.helpers.TimeZoneUtil;

import com.google.ical.values.DateValue;
import com.google.ical.values.TimeValue;
import com.google.ical.values.DateTimeValueImpl;

/**
 * RecurrenceOccurrenceCalculator gets the occurrence times of a specified recurrence rule
 * within a time range.
 */

public class RecurrenceOccurrenceCalculator implements OccurrenceCalculator {
    /**
     * Reads the fields of date as wall-clock time in the default zone from TimeZoneUtil; a date
     * without time maps to midnight. DateValue months run 1 to 12 and Calendar months 0 to 11,
     * hence the minus one.
     */
    private long toMillis(DateValue date){
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(TimeZoneUtil.getDefaultTimeZoneId()));
        gc.clear();
        if (date instanceof TimeValue) {
            TimeValue cdt = (TimeValue)date;
            gc.set(date.year(), date.month() - 1, date.day(), cdt.hour(), cdt.minute(), cdt.second());
        } else
            gc.set(date.year(), date.month() -1, date.day(), 0, 0, 0);
        return gc.getTimeInMillis();
    }

    @Override
    public long[] getOccurrenceTimes(String timezoneId, String recurrenceRule,
                                     String recurrenceException, long startTime,
                                     long rangeFrom, long rangeTo, boolean includeStart) {
        String rule = recurrenceRule;
        // Prefixing lets both "FREQ=DAILY" and "RRULE:FREQ=DAILY" be passed in.
        if(!recurrenceRule.contains("RRULE:")){
            rule = "RRULE:" + recurrenceRule;
        }
        List<Long> list = new ArrayList<>();
        try {
            Date eventStartTime = new Date(startTime);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            calendar.setTime(eventStartTime);
            // Calendar months are 0-based and DateValue months 1-based, so one is added.
            DateTimeValueImpl startTimeDateTimeVal = new DateTimeValueImpl(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            Iterable<DateValue> expands = RecurrenceIteratorFactory.createRecurrenceIterable(rule,
                    startTimeDateTimeVal, TimeZone.getTimeZone(timezoneId), true);

            for (DateValue next : expands) {
                long startMillis = toMillis(next);
                Calendar newCal = new GregorianCalendar(TimeZone.getTimeZone(timezoneId));
                newCal.setTimeInMillis(startMillis);
                // toMillis clears the calendar, so milliseconds are lost; copying second and
                // millisecond from the start keeps each occurrence exactly aligned with startTime,
                // which the includeStart removal below depends on.
                newCal.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
                newCal.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
                startMillis = newCal.getTimeInMillis();
                // Earlier occurrences are skipped and the loop stops at the first one past
                // rangeTo, which relies on the iterator yielding them in ascending order.
                if(startMillis >= rangeFrom && startMillis <= rangeTo) {
                    DateTimeValueImpl nextDateTimeVal = new DateTimeValueImpl(newCal.get(Calendar.YEAR),
                            newCal.get(Calendar.MONTH) + 1,
                            newCal.get(Calendar.DAY_OF_MONTH),
                            newCal.get(Calendar.HOUR_OF_DAY), newCal.get(Calendar.MINUTE),
                            newCal.get(Calendar.SECOND));

                    String excludeDate = recurrenceException;
                    // Compares only the text before "T" in the occurrence's string form, its date,
                    // so an exception entry on that day removes the occurrence whatever its time.
                    if (!excludeDate.contains(nextDateTimeVal.toString().substring(0,
                            nextDateTimeVal.toString().indexOf("T")))) {
                        list.add(startMillis);
                    }
                } else if (startMillis > rangeTo){
                    break;
                }
            }
            if(!includeStart){
                // The long boxes to Long, so this removes the element equal to the start time, not
                // an index; nothing is removed when the start itself was not an occurrence inside
                // the range.
                list.remove(calendar.getTimeInMillis());
            }
            long[] array = new long[list.size()];
            for (int i = 0; i < list.size(); i++)
                array[i] = list.get(i);
            return array;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new long[0];
    }
}
