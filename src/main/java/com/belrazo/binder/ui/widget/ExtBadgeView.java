/*
 * Renders a count as a rounded badge with an optional stroke ring. The constructor reads the
 * stroke color and width from attributes, takes the fill from a color resource and styles the
 * text. It then sets the count to 0, which hides the view because hideOnNull is on. Each layout
 * pass that changes bounds rebuilds the background with a corner radius of half the height.
 * setText shows or hides the view based on the text, so every count change also updates
 * visibility.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.StyleableRes;
import theme.ThemeColors;

public class ExtBadgeView extends AppCompatTextView {
    private int fillColor;
    private int strokeColor;
    private int strokeWidth;
    private int badgeCount;
    private boolean hideOnNull = true;

    public ExtBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * The one-argument constructor passes the platform textViewStyle as the default style.
     */
    public ExtBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillColor = 0;
        strokeColor = 0;
        strokeWidth = 0;
        initAttributes(context, attrs);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 2dp at density
     * 2.625 gives 5.25 + 0.5 = 5.75, which becomes 5.
     */
    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int pixels = (int) (dp * displayMetrics.density + 0.5f);
        return pixels;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.extBadgeView);

        strokeColor = a.getColor(StyleableRes.extBadgeViewStrokeColor, 0);
        strokeWidth = a.getDimensionPixelSize(StyleableRes.extBadgeViewStrokeWidth, 0);

        // The TypedArray must be recycled once read; only the two stroke values are kept from it.
        a.recycle();

        fillColor = getResources().getColor(ColorRes.badgeFill);

        setTextColor(ThemeColors.getThemeColor(this, ColorIds.badgeText));
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setSingleLine(true);
        // Integer division, e.g. strokeWidth 3 gives dpToPx(2) + 1 pixels on each side.
        setPadding(dpToPx(2) + strokeWidth/2, 0, dpToPx(2) + strokeWidth/2, 0);
        setHideOnNull(true);
        // The text becomes "0", so the badge starts out GONE.
        setBadgeCount(0);

    }

    /**
     * Returns the stored raw count, not the capped text. A count of 150 returns 150 while "99+" is
     * shown.
     */
    public Integer getBadgeCount() {
        return badgeCount;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int h = getHeight();
        if (changed) {
            // Half the height makes the ends fully round. For example, a height of 40 gives
            // corners of 20.
            setBackground(h / 2);
        }
    }

    // Outer layer carries the stroke color; the fill layer is inset by the stroke width.
    public void setBackground(int corners) {
        // A plain color background, such as one set from XML, becomes the fill color. After the
        // first rebuild the background is a LayerDrawable, so the last fill color is kept.
        Drawable bgDrawable = getBackground();
        if (bgDrawable instanceof ColorDrawable) {
            fillColor = ((ColorDrawable) bgDrawable).getColor();
        }

        GradientDrawable strokeGD = new GradientDrawable();
        strokeGD.setShape(GradientDrawable.RECTANGLE);
        strokeGD.setCornerRadius(corners);
        // With no stroke color, the outer layer has no fill, so only the fill layer shows.
        if (strokeColor != 0) {
            strokeGD.setColor(strokeColor);
        }

        GradientDrawable fillGD = new GradientDrawable();
        fillGD.setShape(GradientDrawable.RECTANGLE);
        fillGD.setColor(fillColor);
        fillGD.setCornerRadius(corners);

        LayerDrawable ld = new LayerDrawable(new Drawable[]{strokeGD, fillGD});
        // The fill layer is drawn on top. For example, a stroke width of 3 leaves a 3-pixel ring
        // of the stroke layer visible around it.
        if (strokeWidth != 0) {
            ld.setLayerInset(1, strokeWidth, strokeWidth,
                    strokeWidth, strokeWidth);
        }

        super.setBackgroundDrawable(ld);
    }

    public void setBadgeCount(int badgeCount) {
        // The cap is 99, so 100 and above show "99+".
        setCappedBadgeCount(badgeCount, 99);
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        // Re-setting the current text runs the visibility rule in setText again with the new flag.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Hides the badge for null, empty or "0" text. Any call made while the superclass
        // constructor runs sees hideOnNull as false, because field initializers run after that
        // constructor.
        if (isHideOnNull() && (text == null || TextUtils.isEmpty(text) || text.toString().equalsIgnoreCase("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(text, type);
    }

    public void setCappedBadgeCount(int badgeCount, int badgeCap) {
        // The raw count is stored even when the text is capped.
        this.badgeCount = badgeCount;
        if (badgeCount > badgeCap) {
            this.setText(String.format("%s+", badgeCap));
        } else {
            this.setText(String.valueOf(badgeCount));
        }
    }

    public boolean isHideOnNull() {
        return hideOnNull;
    }
}
