/*
 * Item decoration that sets horizontal offsets for a RecyclerView, resolving its three dimension
 * resources to pixels once at construction. Only getItemOffsets is overridden. It classifies each
 * view by adapter position to pick the first-item left offset and the right offset.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Offsets the first item from the left edge and spaces the others; the last item
 * gets a right offset of (list width - item width + spacing) / 2 unless one is given.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int edgeSpacing;
    private final int spacing;
    /**
     * Not final: a zero resource value is replaced by the computed offset the first time the last
     * item has a nonzero measured width, and that value is then kept for the decoration's life.
     */
    private int lastOffset;

    public SpacingItemDecoration(Context context, int edgeSpacingRes, int lastOffsetRes, int spacingRes) {
        edgeSpacing = context.getResources().getDimensionPixelOffset(edgeSpacingRes);
        spacing = context.getResources().getDimensionPixelOffset(spacingRes);
        lastOffset = context.getResources().getDimensionPixelOffset(lastOffsetRes);
    }

    private int computeLastOffset(View v, RecyclerView parent) {
        if (lastOffset == 0) {
            int width = parent.getMeasuredWidth();
            int childWidth = v.getMeasuredWidth();
            if (childWidth != 0) {
                // With a 1080px list, an 800px item and 20px spacing, this gives (1080 - 800 + 20)
                // / 2 = 150.
                lastOffset = (width - childWidth + spacing) / 2;
            }
        }

        return lastOffset;
    }

    private boolean isFirstItem(View view, RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == 0;
    }

    private boolean isLastItem(View view, RecyclerView parent) {
        int itemCount = parent.getAdapter().getItemCount();
        return parent.getChildAdapterPosition(view) == itemCount - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (isFirstItem(view, parent)) {
            outRect.left = edgeSpacing;
        }

        // A single-item list gets both the left edge spacing and the last offset.
        if (isLastItem(view, parent)) {
            outRect.right = computeLastOffset(view, parent);
        } else {
            outRect.right = spacing;
        }
    }
}
