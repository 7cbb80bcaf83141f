/*
 * Adapts a list of pages to a grid of fixed-height cells and tracks which cells are selected. One
 * SelectionTracker is created per adapter and handed to each GridItemViewHolder, so the taps
 * recorded by holders are what clearSelection, getSelectedCount and removeSelectedItems read.
 * Binding goes through the drag adapter first and then GridItemViewHolder.bind. The selection
 * methods tolerate a missing tracker or position list.
 */
package binder.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drag.list.DragItemAdapter;
import app.files.SelectionTracker;
import app.resources.LayoutRes;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter with selection support
 */
class SelectableGridAdapter extends DragItemAdapter<Page> {

    /**
     * GridItemViewHolder calls onItemClick for a plain tap and onItemCheckChanged when the tap
     * toggled selection.
     */
    public interface ItemActionListener {
        void onItemClick(View view, int position, long itemId);

        /**
         * @param itemView    item view
         * @param position    item position
         * @param itemId      item ID
         * @param isActivated item status
         */
        void onItemCheckChanged(View itemView, int position, long itemId, boolean isActivated);
    }

    private final ItemActionListener itemActionListener;
    private SelectionTracker selection = new SelectionTracker();

    public SelectableGridAdapter(Context context, ItemActionListener itemActionListener, List<Page> items) {
        super(context, items);
        this.itemActionListener = itemActionListener;
    }

    private void applyItemLayout(Context context, View itemView) {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height;
        if (AndroidUtils.isTablet(context)) {
            // Height is fixed in dp and scaled by display density: 240 dp on tablets, 200 dp
            // otherwise, so 200 dp at density 2.0 gives 400 px; the width fills the column.
            height = (int) (240f * UiUtils.getDisplayDensity(context));
        } else {
            height = (int) (200f * UiUtils.getDisplayDensity(context));
        }
        GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(width, height);
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // super runs first so the drag adapter does its own binding before the page is bound.
        super.onBindViewHolder(holder, position);
        GridItemViewHolder vh = (GridItemViewHolder) holder;
        if (items != null) {
            vh.bind(items.get(position), position);
        }
    }

    /**
     * Clear all selected items
     */
    public void clearSelection() {
        if (selection != null) {
            List<Integer> positionList = selection.getSelectedPositions();
            if (positionList != null) {
                for (int position : positionList) {
                    selection.setSelected(position, getItemId(position), false);
                }
            }
        }
    }

    /**
     * @return the count of selected items
     */
    public int getSelectedCount() {
        int count = 0;
        if (selection != null) {
            List<Integer> positionList = selection.getSelectedPositions();
            if (positionList != null) {
                count = positionList.size();
            }
        }
        return count;
    }

    /**
     * Remove all selected items from list
     */
    public void removeSelectedItems() {
        if (selection != null && items != null) {
            List<Integer> positionList = selection.getSelectedPositions();
            if (positionList != null) {
                // Pages are gathered first and removed together because removing by index inside
                // the loop would shift later positions: with positions 1 and 3 selected, deleting
                // index 1 first would move the old index 3 page to 2. removeAll then drops every
                // list element equal to a gathered page.
                List<Page> removal = new ArrayList<>();
                for (int position : positionList) {
                    long itemId = getItemId(position);
                    selection.setSelected(position, itemId, false);
                    Page pageItem = items.get(position);
                    removal.add(pageItem);
                }
                items.removeAll(removal);
            }
        }
        // Runs even when nothing was removed, redrawing the whole grid.
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean enabled) {
        // Only a real change of mode does anything; switching off clears all selections before the
        // full rebind.
        if (selection != null && selection.isSelectionEnabled() != enabled) {
            if (!enabled) {
                selection.clearSelection();
            }
            selection.setSelectionEnabled(enabled);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(LayoutRes.page_grid_item, parent, false);
        applyItemLayout(parent.getContext(), itemView);
        return new GridItemViewHolder(itemView, selection, itemActionListener, null);
    }

}
