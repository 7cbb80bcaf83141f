/*
 * Draws the last day of a selected range in range mode with the range-end shape: a band in the
 * color at alpha 26 and a circle in the full color, shown only while the day is checked. It logs
 * each event it receives and each shouldDecorate call, then defers to DayDecorator, whose list
 * decides which day is last.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class SelectedEndDayDecorator extends DayDecorator {
    public SelectedEndDayDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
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
    public boolean shouldDecorate(CalendarDay date) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + ((date != null) ? date.toString() : "null"));
        int size = selectedDays.size();
        // At least two days are needed, so a single tapped day (a list of size one) is left to
        // SelectedDayDecorator; for Mon to Thu only Thu matches. A null date returns false instead
        // of being compared.
        return (size > 1 &&
                date != null &&
                date.equals(selectedDays.get(size - 1)));
    }

    @Override
    Drawable getDayDrawable() {
        return stateDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        this.layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.rangeEndDay).mutate();
        assert(layerDrawable != null);

        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.rangeBackground);
        GradientDrawable day = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.selectedCircle);
        background.setColor(Color.argb(26,
                Color.red(color),
                Color.green(color),
                Color.blue(color)));
        day.setColor(color);

        // The checked state shows the end shape. The empty state set, added last, matches every
        // other state and shows a transparent circle, so an unchecked day shows no end mark.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int []{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));

        return layerDrawable;
    }
}
