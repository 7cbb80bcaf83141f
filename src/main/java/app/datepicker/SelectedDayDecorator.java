/*
 * Decorates the first entry of selectedDays, the start of the range. createDrawable builds two
 * looks. One is the range-start resource with a faint band and a solid circle, wrapped in a state
 * list shown on checked days; the other is a plain solid circle. getSelectionDrawable picks the
 * state list when the inherited rangeSelected flag is set and the plain circle otherwise, so a
 * lone start day is drawn without the band.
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

public class SelectedDayDecorator extends DayDecorator {

    /**
     * Plain circle in the decorator color; it is assigned only in createDrawable and stays null
     * until that has run.
     */
    private LayerDrawable dimmedDrawable;

    public SelectedDayDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    Drawable getSelectionDrawable() {
        return rangeSelected ? selectorDrawable : dimmedDrawable;
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedDayDecorator", "onDateSelected(), date: " + date + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The size check keeps get(0) from throwing on an empty list, so an empty selection
        // decorates nothing.
        return selectedDays.size() > 0 && day.equals(selectedDays.get(0));
    }

    @Override
    Drawable createDrawable(Context context) {
        LayerDrawable drawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_range_start);
        backgroundDrawable = drawable;

        assert (backgroundDrawable != null);

        GradientDrawable gd = (GradientDrawable) drawable.findDrawableByLayerId(ViewIds.range_background);
        GradientDrawable gd2 = (GradientDrawable) backgroundDrawable.findDrawableByLayerId(ViewIds.day_circle);
        // The range_background layer gets the color at alpha 26, about ten percent, and the
        // day_circle layer gets the full color.
        gd.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));
        gd2.setColor(color);

        selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(new int[] {android.R.attr.state_checked}, backgroundDrawable);
        selectorDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));

        // mutate() keeps the recoloring of this circle away from other users of the same resource.
        dimmedDrawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_selected_circle).mutate();
        GradientDrawable gd3 = (GradientDrawable) dimmedDrawable.getDrawable(0);
        gd3.setColor(color);

        return backgroundDrawable;
    }
}
