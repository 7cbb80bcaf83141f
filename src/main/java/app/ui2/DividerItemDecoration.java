/*
 * Draws a drawable divider between the items of a RecyclerView that uses a LinearLayoutManager,
 * following its orientation. getItemOffsets reserves the divider's intrinsic thickness before each
 * item after the first, and onDraw paints the divider into that gap, skipping items an ItemFilter
 * rejects. A null divider turns both into no-ops apart from the default behaviour; the attribute
 * constructor yields null when the theme has no listDivider.
 */
package app.ui2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private boolean includeFirst = false;
    private boolean includeLast = false;

    private ItemFilter filter;

    public DividerItemDecoration(Drawable divider){
        this.divider = divider;
    }

    public DividerItemDecoration(Context context, AttributeSet attrs){
        // Reads the theme's android:listDivider; index 0 refers to the single attribute requested.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Any other layout manager, including none, throws IllegalStateException, so both callbacks
     * fail on such a list.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) {
            return;
        }

        // Positions below 1 cover the first item and RecyclerView.NO_POSITION (-1); neither gets a
        // gap.
        int childPosition = parent.getChildLayoutPosition(view);
        if (childPosition < 1) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // Only the leading edge is inset, so with a 2px divider each item after the first is
            // pushed 2px down.
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDraw(c, parent, state);
            return;
        }

        final int orientation = getOrientation(parent);
        int left, right, top, bottom, size;

        final int childCount = parent.getChildCount();

        // Initialize vars so the compiler doesn't complain
        left = right = top = bottom = 0;

        // across the list direction the divider spans the parent's padded area
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Adapter position 0 is skipped unless includeFirst is set.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int pos = parent.getChildLayoutPosition(child);
            if (!includeFirst && pos < 1) {
                continue;
            }
            // This stable id is handed to the filter; an adapter without stable ids reports
            // RecyclerView.NO_ID here.
            long id = parent.getChildItemId(child);

            // A filter returning false leaves that item's gap unpainted.
            if (filter != null && !filter.shouldDecorate(parent, pos, id)) {
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider is placed from the outer edge of the margin. With top 100, topMargin
                // 8 and height 2, the bounds run from 90 to 92.
                bottom = child.getTop() - params.topMargin;
                top = bottom - size;
            } else {
                right = child.getLeft() - params.leftMargin;
                left = right - size;
            }

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);

        }

        // The trailing divider starts at the far edge of the last attached child plus its margin.
        // With bottom 300, bottomMargin 8 and height 2, it spans 308 to 310. The cross-axis bounds
        // set before the loop are reused.
        if (includeLast && childCount > 0) {
            final View child = parent.getChildAt(childCount - 1);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else {
                left = child.getRight() + params.rightMargin;
                right = left + size;
            }

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * The filter is consulted only in onDraw; passing null decorates every item again.
     */
    public void setFilter(ItemFilter filter) {
        this.filter = filter;
    }

    public static interface ItemFilter {
        boolean shouldDecorate(RecyclerView parent, int position, long id);
    }

}
