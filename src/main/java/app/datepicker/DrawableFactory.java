/*
 * Static drawable helpers for day decorators: filled circles and a circular ripple in a given
 * color.
 */
package app.datepicker;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

public abstract class DrawableFactory implements DayViewDecorator {
    protected static Drawable createCircleDrawable(int color) {
        ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
        circleDrawable.getPaint().setColor(color);

        return circleDrawable;
    }

    /**
     * The white circle is the ripple's mask, limiting it to a circle, with no content layer drawn.
     * On API 21 the drawable gets the given bounds. On API 22 its hotspot becomes a zero-width
     * vertical line at the horizontal center, e.g. bounds 0,0,100,100 give 50,0,50,100. Other API
     * levels set neither.
     */
    protected static Drawable createRippleDrawable(int color, Rect bounds) {
        ColorStateList pressedColors = ColorStateList.valueOf(color);
        Drawable colorDrawable = createCircleDrawable(android.graphics.Color.WHITE);
        RippleDrawable rippleDrawable = new RippleDrawable(pressedColors, null, colorDrawable);

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            rippleDrawable.setBounds(bounds);
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            int x = (int) ((bounds.left + bounds.right) / 2);
            rippleDrawable.setHotspotBounds(x, bounds.top, x, bounds.bottom);
        }

        return rippleDrawable;
    }

}
