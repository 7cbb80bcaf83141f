package com.belrazo.mepsdk.helpers;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtil {
    /**
     * Sets the stroke of a GradientDrawable to the given width and colors.
     */
    public static void setDrawableStroke(GradientDrawable gd, int width, ColorStateList colors) {
        // Width is in pixels; the stroke colour follows the drawable's state.
        gd.setStroke(width, colors);
    }
}
