/*
 * A ConstraintLayout base for list rows. It inflates a layout holding a top divider line, a bottom
 * divider line and an extra view, then applies divider colour and visibility from XML attributes
 * in the MXImgTextLayout styleable. The extra view starts hidden with zero start and end margins.
 * Subclasses reach it through the protected field and can call resetMargins again after changing
 * its params.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StyleableRes;
import app.resources.ViewIds;
import theme.ThemeColors;

public class MXCommonItemLayout extends ConstraintLayout {

    private View topDivider;
    private View bottomDivider;
    protected View extraView;

    public MXCommonItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The theme divider colour is only the fallback given to getColor, and that runs only when
        // the attribute is present; without the attribute the dividers keep the colours from the
        // layout.
        final int color = ThemeColors.getColor(this, ColorIds.colorDivider);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutRes.mx_common_item_layout, this);
        topDivider = view.findViewById(ViewIds.top_divider);
        bottomDivider = view.findViewById(ViewIds.bottom_divider);
        extraView = view.findViewById(ViewIds.extra_view);
        // Must follow the lookups, since resetMargins reads extraView's layout params.
        resetMargins();

        TypedArray arr = getContext().obtainStyledAttributes(attributeSet, StyleableRes.MXImgTextLayout,
                defStyleAttr, 0);
        if (arr.hasValue(StyleableRes.color_separator)) {
            int separatorColor = arr.getColor(StyleableRes.color_separator, color);
            topDivider.setBackgroundColor(separatorColor);
            bottomDivider.setBackgroundColor(separatorColor);
        }

        // Each divider is shown unless its attribute is explicitly false.
        boolean showTopDivider = arr.getBoolean(StyleableRes.showTopDivider, true);
        boolean showBottomDivider= arr.getBoolean(StyleableRes.showBottomDivider, true);
        topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
        bottomDivider.setVisibility(showBottomDivider ? View.VISIBLE : View.GONE);
        extraView.setVisibility(View.GONE);

        // Returns the TypedArray to the system, so arr must not be read after this.
        arr.recycle();
    }

    protected void resetMargins() {
        ViewGroup.LayoutParams params = extraView.getLayoutParams();
        // Only ConstraintLayout params are cleared; null or any other params type is left
        // unchanged.
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
        }
    }
}
