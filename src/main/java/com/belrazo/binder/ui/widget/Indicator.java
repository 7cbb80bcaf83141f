/*
 * Wraps an inflated layout holding an icon and a number label. The selected and enabled states are
 * forwarded to the icon, and a count of 0 hides the label.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class Indicator extends RelativeLayout {

    private ImageView icon;
    private TextView label;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The view is inflated with no parent, so it is added with WRAP_CONTENT params; the
        // lookups after addView then find the icon and label inside it.
        View indicatorView = getIndicatorView();
        addView(indicatorView, layoutParam);

        icon = findViewById(ViewIds.indicatorIcon);
        label = findViewById(ViewIds.indicatorNumber);
    }

    private View getIndicatorView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(LayoutRes.indicator, null);
    }

    /**
     * Selection lives on the icon, not on this layout, and setSelected writes to it.
     */
    @Override public boolean isSelected() { return icon.isSelected(); }

    @Override public void setEnabled(boolean enabled) {
        // Before initViews has run, icon is null, so the call goes to the layout itself.
        if ( icon != null ) {
            icon.setEnabled(enabled);
        } else {
            super.setEnabled(enabled);
        }
    }

    public void setIndicatorIcon(int drawableResId) {
        icon.setImageResource(drawableResId);
    }

    public void setNumber(int number) {
        label.setText(String.valueOf(number));
        // Only 0 hides the label; negative numbers are shown.
        if (number == 0) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
        }
    }

    @Override public void setSelected(boolean selected) {
        icon.setSelected(selected);
    }

    /**
     * Takes a color resource id, not a color value, and also applies the number background.
     */
    public void setTextColor(int textColorResId) {
        if (label != null) {
            label.setTextColor(getResources().getColor(textColorResId));
            label.setBackgroundResource(ResourceIdsMain.numberBackground);
        }
    }
}
