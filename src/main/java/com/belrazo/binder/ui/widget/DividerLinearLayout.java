/*
 * Draws a divider drawable between the visible children of a LinearLayout, along the layout's
 * orientation. The constructor reads the divider, showDividers and dividerPadding values from the
 * given style. measureChildWithMargins reserves room for each divider by writing the divider's
 * size into a child's margin, and onDraw then paints the drawable into that reserved strip. Both
 * passes ask hasOwnDividerBeforeChildAt which children get a divider, so measuring and drawing
 * agree. setDividerDrawable caches the drawable's intrinsic size and switches drawing on or off.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

class DividerLinearLayout extends LinearLayout {
    /**
     * Order matters: the constructor reads TypedArray indices 0, 1 and 2, which refer to these
     * three entries by position.
     */
    private static final int[] DIVIDER_ATTRS = new int[] {
        android.R.attr.divider, android.R.attr.showDividers, android.R.attr.dividerPadding
    };
    private Drawable divider;
    private int dividerHeight;
    private int dividerWidth;
    private int showDividers;
    private int dividerPadding;

    public DividerLinearLayout(Context context, int defStyle) {
        super(context);
        TypedArray typedArray =
                context.obtainStyledAttributes(null, DIVIDER_ATTRS, defStyle, 0);
        // Going through setDividerDrawable also fills in dividerWidth and dividerHeight and
        // enables onDraw.
        setDividerDrawable(typedArray.getDrawable(0));
        dividerPadding = typedArray
                .getDimensionPixelSize(2, 0);
        // showDividers is a bit set, but hasOwnDividerBeforeChildAt only tests the middle bit (2).
        showDividers = typedArray.getInteger(1, 0);
        typedArray.recycle();
    }

    private void drawDividersHorizontal(Canvas canvas) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Visibility 8 is View.GONE. The divider is drawn at the left edge of the child's
            // margin box, where measureChildWithMargins put a leftMargin equal to dividerWidth.
            if (!(child == null || child.getVisibility() == 8 || !hasOwnDividerBeforeChildAt(i))) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                drawVerticalDivider(canvas, child.getLeft() - lp.leftMargin);
            }
        }
        if (hasOwnDividerBeforeChildAt(count)) {
            View child = getChildAt(count - 1);
            int position;
            if (child == null) {
                position = (getWidth() - getPaddingRight()) - dividerWidth;
            } else {
                position = child.getRight();
            }
            drawVerticalDivider(canvas, position);
        }
    }

    private void drawHorizontalDivider(Canvas canvas, int top) {
        // The divider spans the inner width, less dividerPadding on each side, and is
        // dividerHeight tall from top.
        this.divider.setBounds(getPaddingLeft() + this.dividerPadding, top,
                (getWidth() - getPaddingRight()) - this.dividerPadding, top + this.dividerHeight);
        this.divider.draw(canvas);
    }

    /**
     * Returns true only for an index strictly between 0 and getChildCount(), when the middle bit
     * is set and at least one earlier child is not GONE. For example, with children A (GONE), B
     * and C, index 1 gives false because A is GONE, and index 2 gives true because B is visible.
     * The child at the index itself is not checked; the drawing loops skip GONE children
     * themselves.
     */
    private boolean hasOwnDividerBeforeChildAt(int childIndex) {
        boolean showMiddle = true;
        if (childIndex == 0 || childIndex == getChildCount()) {
            return false;
        }
        if ((this.showDividers & 2) == 0) {
            showMiddle = false;
        }
        if (!showMiddle) {
            return false;
        }
        for (int i = childIndex - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != 8) {
                return true;
            }
        }
        return false;
    }

    private void drawDividersVertical(Canvas canvas) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child == null || child.getVisibility() == 8 || !hasOwnDividerBeforeChildAt(i))) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Drawn in the top margin strip: child.getTop() minus the topMargin that
                // measureChildWithMargins set to dividerHeight.
                drawHorizontalDivider(canvas, child.getTop() - lp.topMargin);
            }
        }
        if (hasOwnDividerBeforeChildAt(count)) {
            View child = getChildAt(count - 1);
            int position;
            if (child == null) {
                position = (getHeight() - getPaddingBottom()) - dividerHeight;
            } else {
                position = child.getBottom();
            }
            drawHorizontalDivider(canvas, position);
        }
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        // The divider is dividerWidth wide from left and spans the inner height, less
        // dividerPadding at top and bottom.
        this.divider.setBounds(left, getPaddingTop() + this.dividerPadding,
                left + this.dividerWidth, (getHeight() - getPaddingBottom())
                        - this.dividerPadding);
        this.divider.draw(canvas);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        // The margin is set before delegating, so LinearLayout's own measuring counts the
        // divider's space. It is assigned, not added, so any margin the child declared on that
        // side is replaced. Orientation 1 is LinearLayout.VERTICAL.
        int index = indexOfChild(child);
        int orientation = getOrientation();
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        if (hasOwnDividerBeforeChildAt(index)) {
            if (orientation == 1) {
                params.topMargin = this.dividerHeight;
            } else {
                params.leftMargin = this.dividerWidth;
            }
        }
        int count = getChildCount();
        if (index == count - 1 && hasOwnDividerBeforeChildAt(count)) {
            if (orientation == 1) {
                params.bottomMargin = this.dividerHeight;
            } else {
                params.rightMargin = this.dividerWidth;
            }
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without a divider. setDividerDrawable calls setWillNotDraw, so onDraw
        // runs at all only while a divider is set.
        if (this.divider != null) {
            if (getOrientation() == 1) {
                drawDividersVertical(canvas);
            } else {
                drawDividersHorizontal(canvas);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void setDividerDrawable(Drawable divider) {
        // Setting the same instance returns early, which avoids an extra layout pass.
        if (divider == this.divider) {
            return;
        }
        this.divider = divider;
        if (divider != null) {
            // The intrinsic size drives both the reserved margins and the drawn bounds. For
            // example, a shape 1 px tall gives dividerHeight 1, so in vertical orientation each
            // divider reserves a 1 px top margin.
            this.dividerWidth = divider.getIntrinsicWidth();
            this.dividerHeight = divider.getIntrinsicHeight();
        } else {
            this.dividerWidth = 0;
            this.dividerHeight = 0;
        }
        setWillNotDraw(divider == null);
        // Re-measuring makes the children's margins match the new divider size.
        requestLayout();
    }
}
