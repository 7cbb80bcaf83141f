/*
 * Orders Calendar values by instant, for sorting the dialog's initial dates; a null on either side
 * compares as equal.
 */
package app.datepicker;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class CalendarOrder implements Comparator<Calendar>, Serializable {
    @Override
    public int compare(Calendar first, Calendar second) {
        if (first == null || second == null)
            return 0;
        else {
            return first.compareTo(second);
        }
    }
}
