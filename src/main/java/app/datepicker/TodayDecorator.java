/*
 * Draws a today marker behind the current day unless that day is in selectedDays. The drawable is
 * chosen once in the constructor: a dark variant on API 29 and later when dark mode is on,
 * otherwise the standard one. It uses no selection drawable, so getSelectionDrawable and
 * createDrawable both return null.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import app.res.ResourceIdsMain;

public class TodayDecorator extends DayDecorator {

    private LayerDrawable todayDrawable;
    /**
     * Captured once at construction, so the marker stays on that day even if the date changes
     * while this decorator is alive.
     */
    private CalendarDay today;

    public TodayDecorator(Context context, List<CalendarDay> selectedDates) {
        super(context, selectedDates);
        today = CalendarDay.today();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            todayDrawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_today_dark);
        } else {
            todayDrawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_today);
        }
    }

    @Override
    Drawable getSelectionDrawable() {
        return null;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Once today is selected it is left to the selection decorators, so the marker does not
        // stack with the range visuals.
        return today != null && today.equals(day) && !selectedDays.contains(today);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // This sets the background, not the selection drawable, so the marker is separate from the
        // checked-state visuals.
        view.setBackgroundDrawable(todayDrawable);
    }

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }
}
