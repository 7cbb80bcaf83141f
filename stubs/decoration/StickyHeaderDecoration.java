package decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import header.GroupListener;

/**
 * Stand-in for the sticky group header library's decoration: leaves room above the first item of
 * each group (items whose GroupListener names agree form a group), draws the group's header view
 * there, and keeps the header of the top group pinned to the top of the list until the next
 * group's header pushes it up.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final GroupListener listener;
    private final int groupHeight;
    private final Paint background = new Paint();
    private final SparseArray<View> headers = new SparseArray<>();

    private StickyHeaderDecoration(GroupListener listener, int groupHeight, int groupBackground) {
        this.listener = listener;
        this.groupHeight = groupHeight;
        this.background.setColor(groupBackground);
    }

    /** Drops the header views made so far; they are made again from the listener when drawn. */
    public void clearCache() {
        headers.clear();
    }

    private boolean isFirstInGroup(int position) {
        if (position == 0) {
            return true;
        }
        String name = listener.getGroupName(position);
        return name != null && !TextUtils.equals(name, listener.getGroupName(position - 1));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && listener.getGroupName(position) != null && isFirstInGroup(position)) {
            outRect.top = groupHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemCount = state.getItemCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || (i != 0 && !isFirstInGroup(position))) {
                continue;
            }
            String name = listener.getGroupName(position);
            if (name == null) {
                continue;
            }
            // The top child's header stays pinned; a following group's header pushes it up.
            int bottom = Math.max(groupHeight, child.getTop());
            if (position + 1 < itemCount && !TextUtils.equals(name, listener.getGroupName(position + 1))
                    && child.getBottom() < bottom) {
                bottom = child.getBottom();
            }
            int top = bottom - groupHeight;
            c.drawRect(left, top, right, bottom, background);
            View header = headers.get(position);
            if (header == null) {
                header = listener.getGroupView(position);
                if (header == null) {
                    continue;
                }
                header.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(groupHeight, View.MeasureSpec.EXACTLY));
                header.layout(0, 0, right - left, groupHeight);
                headers.put(position, header);
            }
            c.save();
            c.translate(left, top);
            header.draw(c);
            c.restore();
        }
    }

    /** Builds the decoration: the listener, then the header height (px) and background colour. */
    public static class Builder {
        private final GroupListener listener;
        private int groupHeight;
        private int groupBackground;

        private Builder(GroupListener listener) {
            this.listener = listener;
        }

        public static Builder init(GroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupHeight(int height) {
            this.groupHeight = height;
            return this;
        }

        public Builder setGroupBackground(int color) {
            this.groupBackground = color;
            return this;
        }

        public StickyHeaderDecoration build() {
            return new StickyHeaderDecoration(listener, groupHeight, groupBackground);
        }
    }
}
