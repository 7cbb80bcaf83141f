package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import swipemenu.MenuConfig;

/**
 * A list whose rows can be reordered by long-press drag and swiped toward the start to use the
 * row's swipe menu. A swiped-out row hands the menu the creator built to the click listener with
 * direction 0 (the end-side menu); the row is redrawn in place unless the listener removes it.
 */
public class DragableRecyclerView extends RecyclerView {

    public interface MenuCreator {
        void onCreateMenu(MenuConfig menu);
    }

    public interface OnSwipedMenuItemClickListener {
        void onItemClick(int position, RecyclerView.Adapter<?> adapter, MenuConfig menu, int direction);
    }

    /** Told of each drag step, the row picked up and the row dropped. */
    public interface OnItemDragListener {
        /** Whether rows may be dragged even while long-press drag is off. */
        boolean canDrag();

        void onItemMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder1, int fromPos,
                        RecyclerView.ViewHolder viewHolder2, int toPos, int x, int y);

        void onItemSelected(RecyclerView.ViewHolder holder, int position);

        void onItemClear(RecyclerView recyclerView, RecyclerView.ViewHolder holder);
    }

    private MenuCreator menuCreator;
    private OnSwipedMenuItemClickListener menuItemClickListener;
    private OnItemDragListener dragListener;
    private boolean swipeEnabled;
    private boolean longPressDragEnabled;

    public DragableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        new ItemTouchHelper(new TouchCallback()).attachToRecyclerView(this);
    }

    public void setMenuCreator(MenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setSwipeEnable(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    public void setOnItemDragListener(OnItemDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    private boolean isDragAllowed() {
        return longPressDragEnabled || (dragListener != null && dragListener.canDrag());
    }

    private class TouchCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            int dragFlags = isDragAllowed() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            int swipeFlags = swipeEnabled && menuCreator != null ? ItemTouchHelper.START : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return isDragAllowed();
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {
            return dragListener != null;
        }

        @Override
        public void onMoved(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, int fromPos,
                            @NonNull ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            dragListener.onItemMove(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        }

        @Override
        public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null && dragListener != null) {
                dragListener.onItemSelected(viewHolder, viewHolder.getBindingAdapterPosition());
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.onItemClear(recyclerView, viewHolder);
            }
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            int position = viewHolder.getBindingAdapterPosition();
            Adapter<?> adapter = getAdapter();
            if (position == NO_POSITION || adapter == null) {
                return;
            }
            MenuConfig menu = new MenuConfig();
            menuCreator.onCreateMenu(menu);
            int count = adapter.getItemCount();
            if (menuItemClickListener != null) {
                menuItemClickListener.onItemClick(position, adapter, menu, 0);
            }
            if (adapter.getItemCount() == count) {
                adapter.notifyItemChanged(position);
            }
        }
    }
}
