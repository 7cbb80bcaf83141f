/*
 * Gives every calendar day one shared selection drawable: the resource's layers with layer 0
 * filled in the given color while checked, a ripple in that color while pressed, and a transparent
 * circle otherwise. shouldDecorate accepts all days, so decorate passes this same drawable to each
 * day.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import app.datepicker.DrawableFactory;
import app.res.ResourceIdsMain;

public class AllDaysDecorator extends DrawableFactory {
    private int color;
    private StateListDrawable stateDrawable;

    public AllDaysDecorator(Context context, int color) {
        this.color = color;

        // mutate() keeps the recoloring of layer 0 from reaching other users of this drawable
        // resource.
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, ResourceIdsMain.daySelection).mutate();
        GradientDrawable background = (GradientDrawable) layerDrawable.getDrawable(0);
        background.setColor(color);

        Rect rect = layerDrawable.getBounds();
        StateListDrawable drawable = new StateListDrawable();
        // States match in the order they were added, so checked wins over pressed, and the empty
        // set, added last, catches every other state.
        drawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        drawable.addState(new int[] {android.R.attr.state_pressed},
                          DrawableFactory.createRippleDrawable(color, rect));
        drawable.addState(new int[] {}, DrawableFactory.createCircleDrawable(Color.TRANSPARENT));

        stateDrawable = drawable;
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }
}
