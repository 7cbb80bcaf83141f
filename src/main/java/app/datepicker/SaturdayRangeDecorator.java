/*
 * Marks Saturdays that lie strictly inside a selected range of more than two days, using the
 * Saturday range background and black day text. The first and last entries of selectedDays are
 * treated as the range ends and never match here. createDrawable recolors the background and wraps
 * it in a state list so it appears only on checked days, and getSelectionDrawable hands back that
 * list.
 */
package app.datepicker;

import java.util.Calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class SaturdayRangeDecorator extends DayDecorator {

    public SaturdayRangeDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    Drawable getSelectionDrawable() {
        return selectorDrawable;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int last = selectedDays.size();
        // Example: six selected days from Thursday to Tuesday give last = 6; the Saturday is
        // neither entry 0 nor entry 5, so it goes on to the weekday test. A two-day range never
        // gets here because both of its days are ends.
        if (last > 2 && !day.equals(selectedDays.get(0)) && !day.equals(selectedDays.get(last - 1))) {
            if (selectedDays.contains(day)) {
                int weekday = day.getCalendar().get(Calendar.DAY_OF_WEEK);
                if (weekday == Calendar.SATURDAY) {
                    return true;

                }
            }

        }
        return false;
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable createDrawable(Context context) {
        LayerDrawable drawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_range_saturday);
        backgroundDrawable = drawable;

        assert (backgroundDrawable != null);

        GradientDrawable gd = (GradientDrawable) drawable.findDrawableByLayerId(ViewIds.range_background);
        // Alpha 26 of 255 is about ten percent opacity, so color 0xFFE53935 becomes 0x1AE53935:
        // the same hue as a faint band.
        gd.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

        selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(new int[] {android.R.attr.state_checked}, backgroundDrawable);
        // The empty state set matches anything, so it is added after the checked state or it would
        // hide it.
        selectorDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));
        return backgroundDrawable;
    }
}
