/*
 * Draws the first selected day in range mode and chooses between two drawables by how the days
 * were selected. After a range event it uses the range-start shape, shown only while the day is
 * checked. After a single-date event it uses a plain filled circle from the same resource as
 * single mode.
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

public class SelectedDayDecorator extends DayDecorator {
    /**
     * Assigned in createDrawable while the super constructor runs; giving this field an
     * initializer would reset it after createDrawable ran.
     */
    private LayerDrawable plainDrawable;

    public SelectedDayDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedDayDecorator", "onDateSelected(), date: " + date + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        return (selectedDays.size() > 0) && date.equals(selectedDays.get(0));
    }

    @Override
    Drawable getDayDrawable() {
        if (hasRange) {
            return stateDrawable;
        }

        return plainDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        this.layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.rangeStartDay).mutate();
        assert(layerDrawable != null);

        // Both layers are looked up by id and must be GradientDrawables: the range band gets the
        // color at alpha 26 and the circle gets the full color.
        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.rangeBackground);
        GradientDrawable day = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.selectedCircle);

        background.setColor(Color.argb(26,
                                       Color.red(color),
                                       Color.green(color),
                                       Color.blue(color)));
        day.setColor(color);

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));

        // A separately mutated second copy, so coloring its layer 0 leaves the range-start layers
        // alone; because it is not a state list, it shows in any state.
        LayerDrawable layer2 = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.daySelection).mutate();
        GradientDrawable background2 = (GradientDrawable) layer2.getDrawable(0);
        background2.setColor(color);
        plainDrawable = layer2;

        return layerDrawable;
    }
}
