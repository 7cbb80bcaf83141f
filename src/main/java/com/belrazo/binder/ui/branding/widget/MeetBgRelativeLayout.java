/*
 * Re-tints its background on each drawable state change. It picks the themed meetBackground or
 * meetBackgroundDisabled color by whether the view is enabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.resources.ColorIds;
import com.belrazo.binder.ui.util.AndroidUtils;
import theme.ThemeColors;

public class MeetBgRelativeLayout extends RelativeLayout {
    public MeetBgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setEnabled refreshes the drawable state, so toggling enabled re-runs this method and
        // swaps the tint. For example, setEnabled(false) leads to the disabled color.
        if (super.isEnabled()) {
            AndroidUtils.tintDrawable(getBackground(), ThemeColors.getColor(getContext(), ColorIds.meetBackground, 0));
        } else {
            AndroidUtils.tintDrawable(getBackground(), ThemeColors.getColor(getContext(), ColorIds.meetBackgroundDisabled, 0));
        }
    }
}
