/*
 * Call button that finds its background, icon and label children after inflation. It keeps their
 * enabled state in step with its own, so each child shows the same enabled state as the button.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ColorRes;
import app.resources.ViewIds;

public class MeetBgCallButton extends FrameLayout {
    /**
     * Static, so each inflation overwrites the one value shared by every instance.
     */
    private static int iconColor;
    private View container;
    private ImageView icon;
    private TextView label;

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconColor = getContext().getResources().getColor(ColorRes.call_button_color);
        icon = super.findViewById(ViewIds.call_button_icon);
        label = super.findViewById(ViewIds.call_button_label);
        container = super.findViewById(ViewIds.call_button_bg);
    }

    /**
     * Children are set before the frame itself. Calling this, or the setters below, before
     * onFinishInflate hits null fields.
     */
    @Override
    public void setEnabled(boolean enabled) {
        container.setEnabled(enabled);
        icon.setEnabled(enabled);
        label.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setIcon(int resid) {
        icon.setImageResource(resid);
    }

    public void setText(int resid) {
        label.setText(resid);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}
