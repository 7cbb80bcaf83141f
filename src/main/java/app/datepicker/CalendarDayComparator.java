/*
 * Orders CalendarDay values chronologically using only isBefore and isAfter, and is Serializable;
 * DayDecorator sorts its selected days with it.
 */
package app.datepicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Returns 0 only for the same day.
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {
    @Override
    public int compare(CalendarDay first, CalendarDay second) {
        if (first.isBefore(second))
            return -1;
        else if (first.isAfter(second))
            return 1;
        else
            return 0;
    }
}
