/*
 * Image view base class that recolors itself on every drawable state change. While enabled it
 * applies the subclass's color filter. While disabled it applies one flat color, read at
 * construction from the disabledColor attribute, falling back to the theme's disabledTint color
 * and then to 0.
 */
package com.belrazo.mepsdk.tint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.ColorIds;
import app.resources.StyleableRes;
import theme.ThemeColors;

/**
 * 携带着色函数的图片控件，处理无效状态下的着色
 */
public abstract class TintedImageView extends AppCompatImageView {

    private int disabledColor;
    private Context context;

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs, 0);
    }

    /**
     * The only caller passes 0 for defStyleAttr, so no default style attribute contributes values.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.TintedImageView, defStyleAttr, 0);
        disabledColor = a.getColor(StyleableRes.TintedImageView_disabledColor, ThemeColors.getColor(getContext(), ColorIds.disabledTint, 0));
        a.recycle();
    }

    protected void updateColorFilter() {
        if (isEnabled()) {
            setColorFilter(getNormalColorFilter());
        } else {
            // The int overload tints the image with this single color using SRC_ATOP blending.
            setColorFilter(disabledColor);
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs after every state change, including enable and disable, so the filter tracks
        // isEnabled without callers invoking it.
        updateColorFilter();

    }

    protected abstract ColorFilter getNormalColorFilter();


}
