/*
 * Base for calendar day decorators that follow the current selection. The calendar's listeners
 * pass selection events in, which replace selectedDays and set rangeSelected. decorate then gives
 * every day the subclass chooses that subclass's selection drawable. Subclasses build their
 * drawables in createDrawable, which the constructor calls.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DayDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {

    protected List<CalendarDay> selectedDays;
    protected StateListDrawable selectorDrawable;
    protected LayerDrawable backgroundDrawable;

    protected int color = Color.TRANSPARENT;
    protected boolean rangeSelected = false;

    abstract Drawable createDrawable(Context context);

    abstract Drawable getSelectionDrawable();

    protected Drawable createCircleDrawable(int color) {
        ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
        circleDrawable.getPaint().setColor(color);

        return circleDrawable;
    }

    public DayDecorator(Context context, List<CalendarDay> activatedDays) {
        this(context, activatedDays, Color.TRANSPARENT);
    }

    /**
     * A non-empty list is kept, not copied, so later events clear and refill the caller's list;
     * null or empty gets a fresh list. color is set before createDrawable runs, but subclass field
     * initializers and constructor bodies have not run yet at that point.
     */
    public DayDecorator(Context context, List<CalendarDay> activatedDays, int color) {
        if (activatedDays != null && activatedDays.size() > 0) {
            selectedDays = activatedDays;
        } else {
            selectedDays = new ArrayList<>(0);
        }
        this.color = color;

        createDrawable(context);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Clearing first means a single-day event leaves at most one entry, and a deselect leaves
        // the list empty.
        selectedDays.clear();
        rangeSelected = false;
        if (selected) {
            selectedDays.add(date);
            if (selectedDays.size() > 1) {
                Collections.sort(selectedDays, new CalendarDayComparator());
            }
        }
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        // The range replaces the list in the given order; null leaves it empty but still marks a
        // range.
        selectedDays.clear();
        rangeSelected = true;
        if (dates != null) {
            selectedDays.addAll(dates);
        }
    }

    @Override
    public void decorate(com.prolificinteractive.materialcalendarview.DayViewFacade view) {
        view.setSelectionDrawable(getSelectionDrawable());
    }
}
