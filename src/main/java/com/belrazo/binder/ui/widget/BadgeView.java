/*
 * A counter badge: bold centered text on a rounded, filled background, at least as wide as it is
 * tall. Counts above 99 show as "99+". While hideOnNull is set, empty or "0" text hides the view,
 * so a zero count makes it disappear. Construction reads an optional corner radius attribute
 * first, then applies the default style, size and background.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.StyleableRes;
import theme.ThemeColors;

public class BadgeView extends AppCompatTextView {
    private int badgeCount;

    /**
     * -1 means no cornerRadius attribute was given; otherwise this holds the pixel value from the
     * layout.
     */
    private float cornerRadius = -1;

    private boolean hideOnNull = true;

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);

        applyDefaults();
    }

    private int dpToPx(float px) {
        // Converts dp to pixels despite the parameter name, rounding half up; at density 2.625, 11
        // becomes 29.
        int dp = (int) (px * getContext().getResources().getDisplayMetrics().density + 0.5f);
        return dp;
    }

    private void applyDefaults() {
        setTextColor(ThemeColors.getColor(this, ColorIds.badge_text_color));
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
        setGravity(Gravity.CENTER);
        setHideOnNull(true);
        setBadgeCount(0);

        // Text height plus 3dp above and below, raised to at least 19dp; at density 2 this gives
        // 34 against 38, so the height is 38.
        int height = (dpToPx(11) + dpToPx(3 * 2));
        if (height < dpToPx(19)) {
            height = dpToPx(19);
        }

        setPadding(dpToPx(2), 0, dpToPx(2), 0);
        setHeight(height);
        setMinWidth(height);

        if (cornerRadius != -1) {
            // The attribute is in pixels, so it is divided by density into dp, because
            // setRoundedBackground converts it back to pixels.
            setRoundedBackground(cornerRadius / getContext().getResources().getDisplayMetrics().density, ContextCompat.getColor(getContext(), ColorRes.badge_background));
        } else {
            // Without the attribute, half of the computed height is passed as the dp radius.
            setRoundedBackground(1.0f * height / 2, ContextCompat.getColor(getContext(), ColorRes.badge_background));
        }
    }

    private void updateText(int count, int limit) {
        badgeCount = count;

        // Example: a count of 150 with limit 99 shows "99+", while badgeCount keeps 150, which is
        // what getBadgeCount returns.
        if (count > limit) {
           setText(String.format("%s+", limit));
        } else {
            setText(String.valueOf(count));
        }
    }

    public Integer getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int count) {
        updateText(count, 99);
    }

    public boolean isHideOnNull() {
        return hideOnNull;
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        // Setting the current text again re-runs the visibility rule in setText with the new flag.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every setText overload routes here, so visibility follows each text change. During the
        // superclass constructor hideOnNull is still false, because field initializers run after
        // it, so any text set there leaves the view visible.
        if (isHideOnNull() && (TextUtils.isEmpty(text) || text.toString().equalsIgnoreCase("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(text, type);
    }

    public void setRoundedBackground(float cornerRadiusDp, int backgroundColor) {
        final float px = dpToPx(cornerRadiusDp);
        // Eight values, one x and one y radius per corner, all equal; the null inset makes a solid
        // shape.
        float[] outer = { px, px, px, px, px, px, px, px };
        RoundRectShape roundRect = new RoundRectShape(outer, null, null);
        ShapeDrawable sd = new ShapeDrawable(roundRect);
        sd.getPaint().setColor(backgroundColor);
        super.setBackgroundDrawable(sd);
    }

    protected void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray arr = getContext().obtainStyledAttributes(attrs, StyleableRes.BadgeView);
            // getDimension returns pixels and defaults to -1 when the attribute is absent.
            cornerRadius = arr.getDimension(StyleableRes.BadgeView_cornerRadius, -1);
            arr.recycle();
        }
    }
}
