/*
 * Static weekday arithmetic for recurrence calculations on the ical value types, working on
 * javaDayNum differences taken modulo 7. The helpers compute week numbers, a day of month from a
 * week position and weekday, the next week-start date, and reversed copies of int arrays.
 */
package ui;

import com.google.ical.util.DTBuilder;
import com.google.ical.values.DateValue;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

class CalendarCalculations {
    /**
     * Example: d with javaDayNum 3 and week start 1 give daysInFirstWeek 2, so dayOfYear 10 gives
     * (10 - 2 - 1) / 7 = 1, then week 2; the else branch with d 1 and start 2 gives 6 and week 1.
     */
    static int weekNumber(Weekday d, Weekday firstDayOfWeek, int dayOfYear) {
        int firstDayOfFirstWeek= d.javaDayNum;
        int firstDayOfWeek2= firstDayOfWeek.javaDayNum;
        int daysInFirstWeek;
        int week;

        if (firstDayOfFirstWeek >= firstDayOfWeek2) {
            daysInFirstWeek = firstDayOfFirstWeek - firstDayOfWeek2;
            week = (dayOfYear-daysInFirstWeek-1) / 7;
        } else {
            daysInFirstWeek = 7 - (firstDayOfWeek2-firstDayOfFirstWeek);
            week= (dayOfYear - daysInFirstWeek -1)/7;
        }
        week++;
        return week;
    }

    static int dayOfMonth(Weekday first, int firstDayOfMonth, int weekInMonth, Weekday fitRequired, int firstDayOfWeek, int maxDayOfMonth) {
        // 1-based distance from first to fitRequired: first javaDayNum 2 and fitRequired 4 give (7
        // + 4 - 2) % 7 + 1 = 3.
        int ci= (7+fitRequired.javaDayNum-first.javaDayNum) %7 + 1;
        int fitRequirdWeekday= ci;
        int r;
        if (weekInMonth > 0) {
            int w= weekInMonth - 1;
            r = w*7+fitRequirdWeekday -firstDayOfWeek;
        } else {
            // negative week numbers count back from the end of the period
            int days= 54*7 + fitRequirdWeekday;
            int ds= days- firstDayOfMonth;
            int el= days - (ds + 6)/ 7*7- firstDayOfWeek;
            r= 7+ weekInMonth * 7 + el;
        }
        // 0 stands for no such day, when the result falls before the period or past maxDayOfMonth.
        if (r > 0 && r <= maxDayOfMonth) {
            return r;
        } else {
            return 0;
        }
    }

    static int weekOfYear(WeekdayNum position, Weekday firstDayOfFirstWeek, int dayOfYear) {
        int weekOffset= position.num;
        Weekday firstWeekday= position.wday;
        // Adds the position's num and one more to the plain week number.
        return weekOffset + weekNumber(firstWeekday, firstDayOfFirstWeek, dayOfYear) +1;
    }

    static DateValue alignToWeekStart(DateValue date, Weekday firstDayOfWeek) {
        Weekday d= Weekday.valueOf(date);

        DTBuilder builder= new DTBuilder(date);
        // days since the last firstDayOfWeek
        int offset = ((7 + d.javaDayNum - firstDayOfWeek.javaDayNum) % 7);
        // if it is at first day, no adjust
        int r= (offset>0)? (7- offset): 0;
        // Moves forward, not back: a Wednesday (4) with a Monday (2) start gives offset 2, so r is
        // 5 and the date becomes the following Monday.
        builder.day += r;
        return builder.toDate();
    }


    static int[] reversed(int[] array) {
        return reversedRange(array, 0, array.length);
    }


    /**
     * e is exclusive; an e at or below start yields an empty array, and [1, 2, 3, 4] with 1 and 3
     * yields [3, 2].
     */
    static int[] reversedRange(int[] source, int start, int e) {
        int[] reversed= new int[Math.max(0, e - start)];
        int n= 0;
        for (int i= e-1; i>=start; i--) {
            reversed[n++]= source[i];
        }
        return reversed;
    }
}
