/*
 * Paints the inner days of a selected range that fall Monday through Friday with the weekday range
 * background and black text. It is the counterpart of the Saturday and Sunday decorators: all
 * three skip the range's first and last entries and split the rest by day of week, so no inner day
 * is matched twice.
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

public class WeekdayRangeDecorator extends DayDecorator {
    public WeekdayRangeDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        int size = selectedDays.size();
        // More than two days are needed, because a two-day range has only its ends. For Mon..Thu,
        // only Tue and Wed match here. Weekdays are compared by Calendar.DAY_OF_WEEK.
        if (size > 2 &&
                !date.equals(selectedDays.get(0)) &&
                !date.equals(selectedDays.get(size - 1)) &&
                selectedDays.contains(date)) {

            // DAY_OF_WEEK comes from the day's Calendar, so Saturday and Sunday are excluded by
            // value whatever day the locale starts its week on.
            int v = date.getCalendar().get(Calendar.DAY_OF_WEEK);
            if (v != Calendar.SATURDAY && v != Calendar.SUNDAY) {
                return true;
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
    Drawable getDayDrawable() {
        return stateDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        this.layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.rangeWeekday).mutate();
        assert(layerDrawable != null);

        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.rangeBackground);
        // The band gets the color at alpha 26, about 10% opacity; for example, 0xFF3366CC becomes
        // 0x1A3366CC.
        background.setColor(Color.argb(26,
                Color.red(color),
                Color.green(color),
                Color.blue(color)));

        // Checked shows the weekday band; the empty state set, added last, matches any other state
        // and shows a transparent circle.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int []{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createCircleDrawable(Color.TRANSPARENT));

        return layerDrawable;
    }
}
