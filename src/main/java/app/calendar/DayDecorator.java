/*
 * Base for the range-mode decorators: it keeps the selected days and whether they came from a
 * range, and subclasses decide which of those days to decorate and with which drawable. The dialog
 * forwards its date and range events to each decorator and then invalidates the decorators, so
 * shouldDecorate and decorate run again.
 */
package app.calendar;

import app.datepicker.CalendarDayComparator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DayDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {
    protected int color = 0;
    protected boolean hasRange = false;
    protected List<CalendarDay> selectedDays;
    protected StateListDrawable stateDrawable;
    protected LayerDrawable layerDrawable;

    public DayDecorator(Context context, List<CalendarDay> dates) {
        this(context, dates, 0);
    }

    /**
     * A non-empty list is kept as given, not copied, so the clear() calls below also empty the
     * caller's list; a null or empty list gets a new list instead. color is set before
     * createDrawable so subclasses can tint with it. Subclass field initializers run only after
     * this constructor, so they would overwrite whatever createDrawable stored.
     */
    public DayDecorator(Context context, List<CalendarDay> dates, int color) {
        if (dates != null && dates.size() > 0) {
            this.selectedDays = dates;
        } else {
            this.selectedDays = new ArrayList<>(0);
        }

        this.color = color;
        createDrawable(context);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        selectedDays.clear();
        hasRange = false;

        if (selected) {
            selectedDays.add(date);
            if (selectedDays.size() > 1) {
                Collections.sort(selectedDays, new CalendarDayComparator());
            }
        }
    }

    /**
     * A range replaces the days in the order given and sets hasRange, which SelectedDayDecorator
     * reads to choose its drawable; null dates leave the list empty.
     */
    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        selectedDays.clear();
        hasRange = true;

        if (dates != null) {
            selectedDays.addAll(dates);
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(getDayDrawable());
    }

    protected Drawable createCircleDrawable(int color) {
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(color);
        return background;
    }

    abstract Drawable getDayDrawable();
    abstract Drawable createDrawable(Context context);
}
