/*
 * Draws a name and a time string on one line with a single shared Paint, switching color and fake
 * bold between the two draws. Text comes from XML attributes or setNameAndTime, which remeasures
 * both strings and caches a capped width for getRealWidth. onDraw remeasures on every pass, then
 * either draws both strings side by side or, when they overflow the available width, shortens the
 * name with a trailing "..." and places the time after the room left for it. onMeasure sizes the
 * view from whichever bounds were last measured, plus padding and a fixed extra height.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.resources.StyleableRes;

import com.belrazo.binder.ui.util.UiUtils;

public class NameAndTimeTextView extends View {

    /**
     * Shared by both texts: only one text size is ever set, so name and time use nameTextSize,
     * while color and fake bold are set again before each drawText.
     */
    private Paint textPaint;
    private int nameColor;
    private String nameText;
    private int nameTextSize;
    /**
     * Filled by getTextBounds; while truncating, onDraw overwrites it with the shortened name's
     * bounds, so it then describes the text actually drawn.
     */
    private Rect nameBounds;
    private String timeText;
    private int timeColor;
    private int timeMargin;
    private Rect timeBounds;
    private int maxWidth;
    /**
     * Width cached by measureContentWidth and capped at maxWidth; only getRealWidth reads it.
     */
    private int contentWidth;

    private boolean nameBold = false;
    private boolean timeBold = false;
    /**
     * Fixed 8dp gap counted into every width sum next to timeMargin.
     */
    private int spacing;

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Null texts are replaced by empty strings here, and later code calls length() and drawText on
     * them without its own null checks. The width is name + time + timeMargin + spacing, capped at
     * maxWidth; e.g. 120 + 40 + 4 + 24 = 188 with maxWidth 150 stores 150.
     */
    private void measureContentWidth() {
        if (nameText == null)
            nameText = "";
        textPaint.getTextBounds(nameText, 0, nameText.length(), nameBounds);
        if (timeText == null)
            timeText = "";
        textPaint.getTextBounds(timeText, 0, timeText.length(), timeBounds);
        int width = nameBounds.width() + timeBounds.width() + timeMargin + spacing;
        if (width > maxWidth)
            contentWidth = maxWidth;
        else
            contentWidth = width;
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.NameAndTimeTextView,
                defStyle, 0);

        // Only attributes present in XML or the style are visited, so an unset color, size, margin
        // or max width keeps the field's Java default of 0 rather than the fallback passed below.
        final int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            if (attr == StyleableRes.NameAndTimeTextView_nameText) {
                nameText = a.getString(attr);
                if (!TextUtils.isEmpty(nameText)) {
                    // An empty name leaves any earlier content description in place.
                    super.setContentDescription(nameText);
                }
            } else if (attr == StyleableRes.NameAndTimeTextView_nameColor) {
                nameColor = a.getColor(attr, Color.BLACK);
            } else if (attr == StyleableRes.NameAndTimeTextView_timeText) {
                timeText = a.getString(attr);
            } else if (attr == StyleableRes.NameAndTimeTextView_timeColor) {
                timeColor = a.getColor(attr, Color.BLACK);
            } else if (attr == StyleableRes.NameAndTimeTextView_textSize) {
                nameTextSize = a.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                            getResources().getDisplayMetrics()));
            } else if (attr == StyleableRes.NameAndTimeTextView_timeMargin) {
                timeMargin = a.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                        getResources().getDisplayMetrics()));
            } else if (attr == StyleableRes.NameAndTimeTextView_maxWidth) {
                maxWidth = a.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                        getResources().getDisplayMetrics()));
            }
        }
        a.recycle();
        // Created after the loop so the text size read from the attributes is the one applied.
        textPaint = new Paint();
        textPaint.setTextSize(nameTextSize);
        nameBounds = new Rect();
        timeBounds = new Rect();
        spacing = UiUtils.dpToPx(getContext(), 8);
    }

    /**
     * Neither argument is checked; nulls become empty strings in measureContentWidth. Remeasuring
     * here means getRealWidth, and any later onMeasure, use the new text's size before the view is
     * drawn.
     */
    public void setNameAndTime(String name, String time) {
        nameText = name;
        if (!TextUtils.isEmpty(nameText)) {
            super.setContentDescription(nameText);
        }
        timeText = time;
        measureContentWidth();
        invalidate();
    }

    /**
     * Reflects the last measureContentWidth call, so it is 0 until setNameAndTime has been called
     * or the view has drawn once.
     */
    public int getRealWidth() {
        return contentWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are remeasured on every draw, which is also what measures text set only through
        // XML attributes.
        measureContentWidth();
        textPaint.setAntiAlias(true);
        // The available width is the view width, further capped by maxWidth only when one was set
        // (maxWidth > 0).
        int realWidth = getWidth();

        if (maxWidth > 0 && realWidth > maxWidth) {
            realWidth = maxWidth;
        }

        int contentWidth = nameBounds.width() + timeBounds.width() + timeMargin + spacing;
        if (contentWidth > realWidth) {//if view width is less than content width, shorten name text
            // What remains is the room for the name after reserving the time, its margin and the
            // spacing.
            realWidth -= timeBounds.width() + timeMargin + spacing;
            String shortenNameText = "";
            int length = nameText.length();
            // Each pass drops one more character and appends "...", starting with the full name
            // plus "...", until the result fits or one character is left. E.g. for "Alexander" the
            // candidates are "Alexander...", "Alexande...", "Alexand..." and so on, stopping at
            // the first that fits or at "A...".
            do {
                shortenNameText = nameText.substring(0, length) + "...";
                textPaint.getTextBounds(shortenNameText, 0, shortenNameText.length(), nameBounds);
            } while (--length > 0 && nameBounds.width() > realWidth);

            // Only an empty name yields "..." alone; it is skipped, so just the time is drawn.
            if (!TextUtils.isEmpty(shortenNameText) && !TextUtils.equals(shortenNameText, "...")) {//if unable to shorten name text, do not draw name text
                textPaint.setColor(nameColor);
                textPaint.setFakeBoldText(nameBold);
                //layout centered if timeText is higher than nameText
                float top =(timeBounds.height() > nameBounds.height()) ?
                        getPaddingTop() + (timeBounds.height() - nameBounds.height()) / 2 + (nameBounds.height() - nameBounds.bottom) :
                        getPaddingTop() + (nameBounds.height() - nameBounds.bottom);

                // drawText takes a baseline y: top is paddingTop plus the glyph-top-to-baseline
                // distance (height - bottom), plus half the height difference when the time is
                // taller; e.g. time height 40, name height 30, name bottom 6 gives paddingTop + 5
                // + 24.
                canvas.drawText(shortenNameText, 0, top, textPaint);
            }
            textPaint.setFakeBoldText(timeBold);
            textPaint.setColor(timeColor);
            // The time starts after the reserved name room plus timeMargin, shifted left by 4px,
            // with its baseline placing its glyph top at paddingTop.
            canvas.drawText(timeText, realWidth + timeMargin - 4, getPaddingTop() + (timeBounds.height() - timeBounds.bottom), textPaint);
        } else {//draw normally
            if (!TextUtils.isEmpty(nameText)) {
                textPaint.setColor(nameColor);
                textPaint.setFakeBoldText(nameBold);
                //layout centered if timeText is higher than nameText
                float top =(timeBounds.height() > nameBounds.height()) ?
                        getPaddingTop() + (timeBounds.height() - nameBounds.height()) / 2 + (nameBounds.height() - nameBounds.bottom) :
                        getPaddingTop() + (nameBounds.height() - nameBounds.bottom);
                // Same baseline rule as the shortened branch; x is 0, so the left padding is not
                // applied to the name.
                canvas.drawText(nameText, 0, top, textPaint);
            }
            textPaint.setColor(timeColor);
            textPaint.setFakeBoldText(timeBold);
            // The time's x is the name's measured width plus timeMargin.
            canvas.drawText(timeText, nameBounds.width() + timeMargin, getPaddingTop() + (timeBounds.height() - timeBounds.bottom), textPaint);
        }
    }

    /**
     * Any non-EXACTLY mode uses the last measured bounds; before any measurement they are empty
     * rects, giving only padding, timeMargin and spacing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = (int) (getPaddingLeft() + nameBounds.width() + timeBounds.width() + timeMargin + spacing + getPaddingRight());
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // The height follows the taller of the two texts.
            Rect desiredHeightBounds = nameBounds.height() > timeBounds.height() ? nameBounds : timeBounds;
            height = (int) (getPaddingTop() + desiredHeightBounds.height() + getPaddingBottom());
        }
        // 4dp is added to the height in every mode, EXACTLY included.
        setMeasuredDimension(width, height + UiUtils.dpToPx(getContext(), 4));
    }

    /**
     * Sets if name text should be drawn in bold weight.
     *
     * @param isBold change bold style for the name
     */
    public void setNameTextBold(boolean isBold) {
        // Like the other style setters, this only stores the value; it shows on the next draw.
        this.nameBold = isBold;
    }

    /**
     * Sets the color to be drawn for the name text.
     *
     * @param color name color code
     */
    public void setNameTextColor(int color) {
        this.nameColor = color;
    }

    /**
     * Sets if time text should be drawn in bold weight.
     *
     * @param isBold change bold style for the time
     */
    public void setTimeTextBold(boolean isBold) {
        this.timeBold = isBold;
    }

    /**
     * Sets the color to be drawn for the timestamp text.
     *
     * @param color time color code
     */
    public void setTimeTextColor(int color) {
        this.timeColor = color;
    }


}
