/*
 * Calendar decorator that puts a today background on the current date, but only when that date is
 * not among the selected days. The constructor picks a dark or light layered drawable once. The
 * calendar asks shouldDecorate about each day and applies decorate to each match. Both drawable
 * hooks inherited from DayDecorator return null here.
 */
package app.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import app.res.ResourceIdsMain;

/**
 * Decorator that highlights today unless it is one of the selected days
 */
public class SelectedDayDecorator2 extends DayDecorator {
    /**
     * Captured once at construction, so a decorator kept past midnight still marks the earlier
     * date.
     */
    private CalendarDay today = CalendarDay.today();
    private LayerDrawable highlight;

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }

    @Override
    Drawable getDayDrawable() {
        return null;
    }

    public SelectedDayDecorator2(Context context, List<CalendarDay> selectedDays) {
        super(context, selectedDays);
        // The dark variant is used only on API 29 or newer with dark mode on; older versions
        // always get the light drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            highlight = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.calendar_today_bg_dark);
        } else {
            highlight = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.calendar_today_bg);
        }
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Example: if today is in selectedDays, no day matches, so the selected style is left to
        // show instead.
        return today != null && today.equals(day) && !selectedDays.contains(today);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(highlight);
    }
}
