package com.belrazo.mepsdk.helpers;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets a view's margins, as the edge-to-edge screens do when window insets change.
 */
public final class ViewMarginUtils {

    private ViewMarginUtils() {
    }

    /**
     * Start and end follow the layout direction. A view whose layout params carry no margins
     * (or that has none yet) is left as it is.
     */
    public static void setMargins(View view, int start, int top, int end, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.setMarginStart(start);
            margins.topMargin = top;
            margins.setMarginEnd(end);
            margins.bottomMargin = bottom;
            view.setLayoutParams(margins);
        }
    }
}
