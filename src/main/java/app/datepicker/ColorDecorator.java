/*
 * Gives every calendar day the same selection drawable, built once in the constructor from one
 * color. When a day is checked it shows a filled circle in that color, while pressed it shows a
 * ripple, and otherwise a transparent circle.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import app.res.ResourceIdsMain;

public class ColorDecorator extends DrawableFactory {

    private int color;
    private StateListDrawable stateDrawable;

    public ColorDecorator(Context context, int color) {

        this.color = color;

        // mutate() gives this decorator its own copy of the resource, so recoloring its circle
        // does not tint other users of the same drawable.
        LayerDrawable redCircle = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(context, ResourceIdsMain.calendar_selected_circle).mutate();
        GradientDrawable gd = (GradientDrawable) redCircle.getDrawable(0);
        gd.setColor(this.color);

        final Rect bounds = redCircle.getBounds();
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, redCircle);
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, createRippleDrawable(this.color, bounds));
        // A state list shows the first entry whose states match, and an empty state set matches
        // any state, so this fallback must come last.
        stateDrawable.addState(new int[]{}, createCircleDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }
}
