/*
 * Sets horizontal gaps around a RecyclerView's children. The first item gets edge padding on its
 * left. Every other item gets the item spacing on its right, and the last item gets its own right
 * offset. All three sizes are read from dimension resources once, in the constructor. If the
 * last-item offset resolves to zero, it is computed from measured widths on first use and then
 * kept.
 */
package app.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int edgePadding;
    private final int itemSpacing;
    /**
     * Not final because computeLastItemOffset replaces a zero value with a measured one, once.
     */
    private int lastItemOffset;

    public SpacingItemDecoration(Context context, int edgePaddingResId, int lastItemOffsetResId, int itemSpacingResId) {
        edgePadding = context.getResources().getDimensionPixelOffset(edgePaddingResId);
        itemSpacing = context.getResources().getDimensionPixelOffset(itemSpacingResId);
        lastItemOffset = context.getResources().getDimensionPixelOffset(lastItemOffsetResId);
    }

    private int computeLastItemOffset(View view, RecyclerView recyclerView) {
        if (lastItemOffset == 0) {
            final int split = recyclerView.getMeasuredWidth();
            final int size = view.getMeasuredWidth();
            if (size != 0) {
                // Example: parent 1080px, item 600px, spacing 40px gives (1080 - 600 + 40) / 2 =
                // 260. An unmeasured child (width 0) leaves the offset at 0, so it is retried on
                // the next call. A nonzero result is cached even if widths change later.
                lastItemOffset = (split - size + itemSpacing) / 2;
            }
        }
        return lastItemOffset;
    }

    private boolean isFirstItem(View view, RecyclerView parent) {
        final int position = parent.getChildAdapterPosition(view);
        return position == 0;
    }

    private boolean isLastItem(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        final int position = parent.getChildAdapterPosition(view);
        final int count = adapter.getItemCount();
        return position == count - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The superclass call zeroes outRect, so top, bottom and the left of non-first items stay
        // 0.
        super.getItemOffsets(outRect, view, parent, state);
        if (isFirstItem(view, parent)) {
            outRect.left = edgePadding;
        }

        if (isLastItem(view, parent)) {
            outRect.right = computeLastItemOffset(view, parent);
        } else {
            outRect.right = itemSpacing;
        }
    }
}
