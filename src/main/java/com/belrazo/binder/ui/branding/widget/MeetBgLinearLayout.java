/*
 * Re-tints its background with the themed meetBackground color each time its drawable state
 * changes. The same color is used whatever state changed.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.resources.ColorIds;
import com.belrazo.binder.ui.util.AndroidUtils;
import theme.ThemeColors;

public class MeetBgLinearLayout extends LinearLayout {
    public MeetBgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        AndroidUtils.tintDrawable(getBackground(), ThemeColors.getColor(getContext(), ColorIds.meetBackground, 0));
    }
}
