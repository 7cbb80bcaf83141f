/*
 * Paints Sundays strictly inside a selected range with the Sunday range background and black text
 * over it. The first and last days belong to the start and end decorators, and Saturdays and
 * weekdays belong to their own decorators, so each inner day gets one background.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import java.util.Calendar;

public class SundayRangeDecorator extends DayDecorator {
    public SundayRangeDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        int size = selectedDays.size();
        // Example: a range from Fri to Tue has five days and only its Sunday matches; in Sun to
        // Tue the Sunday is the first entry and is skipped. A range of fewer than three days has
        // no inner days at all.
        return (size > 2 &&
                !date.equals(selectedDays.get(0)) &&
                !date.equals(selectedDays.get(size - 1)) &&
                selectedDays.contains(date) &&
                date.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);

        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable getDayDrawable() {
        return stateDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        this.layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.rangeSunday).mutate();
        assert(layerDrawable != null);

        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.rangeBackground);
        background.setColor(Color.argb(26,
                Color.red(color),
                Color.green(color),
                Color.blue(color)));

        // Only the checked state shows the tinted layers; every other state falls through to the
        // transparent circle added after it.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int []{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));

        return layerDrawable;
    }
}
