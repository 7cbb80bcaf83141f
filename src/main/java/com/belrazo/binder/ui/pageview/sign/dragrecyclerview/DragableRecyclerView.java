/*
 * An ItemTouchHelper's callback reads this view's flags and listeners on every gesture, so the
 * setters take effect whenever they are called after construction. Drags move rows up or down and
 * report each step, the start and the release to the drag listener. Left swipes paint the menu
 * from the menu creator under the sliding row. That menu is rebuilt for every frame drawn and for
 * every swipe, and no open-menu state is kept.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import swipemenu.MenuConfig;
import swipemenu.SwipeMenuItem;

/**
 * A RecyclerView whose rows can be reordered by dragging and swiped to the left to show the
 * row's swipe menu. A completed swipe runs the menu's first item through the menu click
 * listener.
 */
public class DragableRecyclerView extends RecyclerView {

    /**
     * canDrag can allow dragging even when long-press drag is off; onItemMove gets both binding
     * positions and the target row's x and y in pixels.
     */
    public interface OnItemDragListener {
        boolean canDrag();

        void onItemMove(RecyclerView recyclerView, ViewHolder viewHolder1, int fromPos,
                        ViewHolder viewHolder2, int toPos, int x, int y);

        void onItemSelected(ViewHolder holder, int position);

        void onItemClear(RecyclerView recyclerView, ViewHolder holder);
    }

    /**
     * Fills a new MenuConfig each time a menu is needed; a creator whose items change between
     * calls makes the drawn menu and the menu passed on a swipe differ.
     */
    public interface MenuCreator {
        void onCreateMenu(MenuConfig menu);
    }

    /**
     * menuIndex indexes the menu's items; the swipe handling here always passes 0.
     */
    public interface OnSwipedMenuItemClickListener {
        void onItemClick(int position, Adapter<?> adapter, MenuConfig menu, int menuIndex);
    }

    /**
     * Also decides whether a long press starts a drag; together with the drag listener it decides
     * whether up and down drag directions are allowed.
     */
    private boolean longPressDragEnabled;
    /**
     * A swipe also needs a menu creator; without one, no swipe direction is allowed.
     */
    private boolean swipeEnabled;
    private MenuCreator menuCreator;
    private OnItemDragListener dragListener;
    private OnSwipedMenuItemClickListener menuClickListener;
    /**
     * One paint is reused for every menu rectangle and title, and its colour is set before each
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DragableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The helper is attached once and not kept in a field.
        new ItemTouchHelper(new TouchCallback()).attachToRecyclerView(this);
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    public void setSwipeEnable(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setMenuCreator(MenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        dragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        menuClickListener = listener;
    }

    /**
     * With no creator the menu is left as constructed.
     */
    private MenuConfig createMenu() {
        MenuConfig menu = new MenuConfig();
        if (menuCreator != null) {
            menuCreator.onCreateMenu(menu);
        }
        return menu;
    }

    private int resolveColor(int value) {
        // Backgrounds are colour resources; a value that names no resource is a colour itself.
        try {
            return ContextCompat.getColor(getContext(), value);
        } catch (Resources.NotFoundException e) {
            return value;
        }
    }

    /**
     * Items are laid out from the row's right edge leftwards. Example: row from 0 to 1000, height
     * 120, dX -200: left = 800. The first item, width 0, becomes 120 and fills 880 to 1000. The
     * second, width 150, is clipped to 800 to 880, and the loop then stops.
     */
    private void drawMenu(Canvas c, View itemView, float dX) {
        List<SwipeMenuItem> items = createMenu().getMenuItems();
        float right = itemView.getRight();
        // The row's right edge moved by dX, clamped so the menu never paints past the row's left
        // edge.
        float left = Math.max(itemView.getRight() + dX, itemView.getLeft());
        for (SwipeMenuItem item : items) {
            // A width of zero or less falls back to the row height, giving a square button.
            int width = item.getWidth() > 0 ? item.getWidth() : itemView.getHeight();
            float itemLeft = Math.max(right - width, left);
            paint.setColor(resolveColor(item.getBackground()));
            c.drawRect(itemLeft, itemView.getTop(), right, itemView.getBottom(), paint);
            if (item.getTitle() != null) {
                paint.setColor(item.getTextColor());
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        item.getTextSize(), getResources().getDisplayMetrics()));
                paint.setTextAlign(Paint.Align.CENTER);
                float y = (itemView.getTop() + itemView.getBottom()) / 2f
                        - (paint.descent() + paint.ascent()) / 2f;
                c.drawText(item.getTitle(), (itemLeft + right) / 2f, y, paint);
            }
            right = itemLeft;
            // Stops once the exposed area is filled, so later items are not drawn.
            if (right <= left) {
                break;
            }
        }
    }

    private class TouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            // Only vertical dragging is offered, and only when long-press drag is on or the
            // listener allows it.
            boolean drag = longPressDragEnabled || (dragListener != null && dragListener.canDrag());
            int dragFlags = drag ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            // Only leftward swipes are offered.
            int swipeFlags = swipeEnabled && menuCreator != null ? ItemTouchHelper.LEFT : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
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
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder,
                              @NonNull ViewHolder target) {
            if (dragListener != null) {
                dragListener.onItemMove(recyclerView, viewHolder, viewHolder.getBindingAdapterPosition(),
                        target, target.getBindingAdapterPosition(),
                        (int) target.itemView.getX(), (int) target.itemView.getY());
            }
            // Returning true tells the helper the move happened; the adapter's data is reordered
            // only if the listener does so.
            return true;
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            int position = viewHolder.getBindingAdapterPosition();
            Adapter<?> adapter = getAdapter();
            // The count is taken before the listener runs, so a row removed by the menu action
            // shows up as a smaller count.
            int count = adapter != null ? adapter.getItemCount() : 0;
            MenuConfig menu = createMenu();
            // A completed swipe runs only the first menu item's action; with an empty menu or no
            // listener, nothing runs.
            if (menuClickListener != null && !menu.getMenuItems().isEmpty()) {
                menuClickListener.onItemClick(position, adapter, menu, 0);
            }
            // A row the menu action did not remove slides back into place.
            if (adapter != null && adapter.getItemCount() == count) {
                adapter.notifyItemChanged(position);
            }
        }

        @Override
        public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Only the start of a drag is reported; swipe selections are not passed on.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null && dragListener != null) {
                dragListener.onItemSelected(viewHolder, viewHolder.getBindingAdapterPosition());
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The helper clears the view after swipes as well as drags, so onItemClear follows a
            // swipe too.
            if (dragListener != null) {
                dragListener.onItemClear(recyclerView, viewHolder);
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The menu is drawn before super moves the row by dX, so it shows in the gap opened on
            // the right.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                drawMenu(c, viewHolder.itemView, dX);
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
