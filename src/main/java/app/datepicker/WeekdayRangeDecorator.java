/*
 * Marks interior days of a selected range of more than two days that fall Monday to Friday, using
 * the middle range background and black text. Saturdays and Sundays inside the range, and both
 * ends, are excluded here. createDrawable tints the band and wraps it in a state list for checked
 * days, which getSelectionDrawable returns.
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

public class WeekdayRangeDecorator extends DayDecorator {

    public WeekdayRangeDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    Drawable getSelectionDrawable() {
        return selectorDrawable;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int last = selectedDays.size();
        // Example: seven days from Wednesday to Tuesday give last = 7; Thursday and Friday pass,
        // while the Saturday and Sunday in between fall to the weekend branch.
        if (last > 2 && !day.equals(selectedDays.get(0)) && !day.equals(selectedDays.get(last - 1))) {
            if (selectedDays.contains(day)) {
                int weekday = day.getCalendar().get(Calendar.DAY_OF_WEEK);
                // The Saturday and Sunday decorators use this same interior test, so each interior
                // day gets exactly one of the three backgrounds.
                if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
                    return false;
                } else {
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
        LayerDrawable drawable = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_range_middle);
        backgroundDrawable = drawable;

        assert (backgroundDrawable != null);

        GradientDrawable gd = (GradientDrawable) drawable.findDrawableByLayerId(ViewIds.range_background);
        // Alpha 26 out of 255 keeps the band at about ten percent opacity in the chosen hue.
        gd.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

        selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(new int[]{android.R.attr.state_checked}, backgroundDrawable);
        selectorDrawable.addState(new int[]{}, createCircleDrawable(Color.TRANSPARENT));
        return backgroundDrawable;
    }
}
