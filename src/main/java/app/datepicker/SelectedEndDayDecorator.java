/*
 * Decorates the last entry of selectedDays as the end of a range, once at least two days are
 * selected. createDrawable recolors the range-end resource, a faint band under a solid circle, and
 * wraps it in a state list that shows it only for checked days. getSelectionDrawable always
 * returns that list. The callback overrides only log before handing off to the superclass.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class SelectedEndDayDecorator extends DayDecorator {

    public SelectedEndDayDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    Drawable getSelectionDrawable() {
        return selectorDrawable;
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + date + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + dates.size());
        super.onRangeSelected(widget, dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Logs on every call, including for a null day.
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + (day != null ? day.toString() : "null"));
        int last = selectedDays.size();

        // With one selected day, start and end are the same day; requiring two or more leaves that
        // day to the start decorator. Example: for [Mon, Tue, Wed], last = 3, so only Wed at index
        // 2 matches.
        if (last > 1 ) {
            if (day != null && day.equals(selectedDays.get(last - 1))) {
                return  true;
            }
        }
        return false;
    }

    @Override
    Drawable createDrawable(Context context) {
        LayerDrawable drawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_range_end);
        backgroundDrawable = drawable;

        assert (backgroundDrawable != null);

        GradientDrawable gd = (GradientDrawable) drawable.findDrawableByLayerId(ViewIds.range_background);
        gd.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

        // gd is reused for the day_circle layer, which takes the full opaque color instead of the
        // faint one.
        gd = (GradientDrawable) backgroundDrawable.findDrawableByLayerId(ViewIds.day_circle);
        gd.setColor(color);

        selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(new int[] {android.R.attr.state_checked}, backgroundDrawable);
        // The empty state set matches any state, so it must follow the checked state to act only
        // as the fallback.
        selectorDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));
        return backgroundDrawable;
    }
}
