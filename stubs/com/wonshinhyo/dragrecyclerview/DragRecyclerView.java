package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.drag.list.ItemChangeListener;

/**
 * Stand-in for the DragRecyclerView library (not served by a Maven registry): a RecyclerView with
 * an ItemTouchHelper attached. Dragging an item moves it in an adapter that is an
 * ItemChangeListener (onDataMoved, then onItemMoved); swiping one away removes it
 * (onItemRemoved).
 */
public class DragRecyclerView extends RecyclerView {
    private final TouchCallback touchHelperCallback = new TouchCallback();
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);

    public DragRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DragRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemTouchHelper.attachToRecyclerView(this);
    }

    public TouchCallback getTouchHelperCallback() {
        return touchHelperCallback;
    }

    public ItemTouchHelper getItemTouchHelper() {
        return itemTouchHelper;
    }

    /** Long-press dragging is on and swiping off until set otherwise. */
    public static class TouchCallback extends ItemTouchHelper.Callback {
        private boolean longPressDragEnabled = true;
        private boolean swipeEnabled = false;

        public void setLongPressDragEnabled(boolean enabled) {
            longPressDragEnabled = enabled;
        }

        public void setSwipeEnabled(boolean enabled) {
            swipeEnabled = enabled;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return longPressDragEnabled;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return swipeEnabled;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            int swipe = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(drag, swipe);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder,
                              @NonNull ViewHolder target) {
            Adapter<?> adapter = recyclerView.getAdapter();
            if (!(adapter instanceof ItemChangeListener)) {
                return false;
            }
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            ((ItemChangeListener) adapter).onDataMoved(from, to);
            ((ItemChangeListener) adapter).onItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            RecyclerView.Adapter<?> adapter = viewHolder.getBindingAdapter();
            if (adapter instanceof ItemChangeListener) {
                ((ItemChangeListener) adapter).onItemRemoved(viewHolder.getAdapterPosition());
            }
        }
    }
}
