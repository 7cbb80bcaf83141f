/*
 * Shows a binder's folders and files as rows for a RecyclerView picker and keeps its own list of
 * the items the user has chosen, next to a SelectionTracker that every view holder shares. Rows
 * arrive through addFolder and addEntity, and refresh then sorts both the full and the visible
 * lists, newest first by date, and redraws. getItemViewType maps each row to a layout number that
 * onCreateViewHolder inflates; grid layouts also get a fixed card height. Search is decided item
 * by item in matches against the current constraint. setItemSelected edits the chosen list, and
 * getSelectedItems hands out that same list object.
 */
package filepicker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import app.ApplicationDelegate;
import app.files.BinderItemViewHolder;
import app.files.BinderListAdapter;
import app.files.FileItem;
import app.files.FileItemSorter;
import app.files.SelectionTracker;
import app.resources.R;
import app.ui.BaseFilterableRecyclerAdapter;

import com.belrazo.binder.model.ViewMode;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.DisplayConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends BaseFilterableRecyclerAdapter<FileItem, BinderItemViewHolder> {
    private BinderListAdapter.ItemActionListener listener;
    private SelectionTracker selection;
    private FileItemSorter sorter;
    /**
     * Despite the name, this holds the items the user has chosen, not search results;
     * setItemSelected, getSelectedItems and clearSelectedItems all work on this one list.
     */
    private List<FileItem> filteredItems;

    public FileListAdapter(BinderEntity binderEntity, BinderListAdapter.ItemActionListener listener) {
        this.selection = new SelectionTracker(true);
        this.filteredItems = new ArrayList<>();
        this.listener = listener;
        this.sorter = new FileItemSorter(binderEntity);
        // Until someone changes it, rows are sorted by date with the newest first.
        this.sorter.setSort(BinderListAdapter.SortField.DATE, BinderListAdapter.SortOrder.DESC);
    }

    @Override
    public void onBindViewHolder(BinderItemViewHolder viewHolder, int position) {
        // Binding always uses ViewMode.LIST, even for holders inflated from the grid layouts.
        viewHolder.bind(items.get(position), position, true, ViewMode.LIST);
        viewHolder.refreshSelection();
    }

    @Override
    public BinderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType here only returns 1, 2 or 9; types 3 to 8 inflate grid or alternate
        // layouts, and any unknown type falls through to the plain row layout.
        View itemView;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.binder_ui_files_favorite_item, parent, false);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.binder_ui_files_item_pinned, parent, false);
                break;
            case 3:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mepsdk_binder_ui_files_favorite_grid_item, parent, false);
                applyGridLayoutParams(parent.getContext(), itemView);
                break;
            case 4:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mepsdk_binder_ui_files_grid_item_pinned, parent, false);
                applyGridLayoutParams(parent.getContext(), itemView);
                break;
            case 5:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mepsdk_binder_ui_files_grid_pdf_item, parent, false);
                applyGridLayoutParams(parent.getContext(), itemView);
                break;
            case 6:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mepsdk_binder_ui_files_grid_folder_item, parent, false);
                applyGridLayoutParams(parent.getContext(), itemView);
                break;
            case 7:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_binder_ui_files_grid_all_item, parent, false);
                applyGridLayoutParams(parent.getContext(), itemView);
                break;
            case 8:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mepsdk_binder_ui_files_item_pinned, parent, false);
                break;
            case 9:
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mepsdk_binder_ui_files_item_all, parent, false);
        }
        // Every holder shares this adapter's tracker and listener, so checkbox toggles and clicks
        // reach the fragment through onItemSelectionToggled and the other listener callbacks.
        BinderItemViewHolder viewHolder = new BinderItemViewHolder(itemView, this.selection, false, this.listener, true);
        viewHolder.setSelectionMode(true);
        return viewHolder;
    }

    /**
     * Fills the parent's width and sets the height to the second entry of the card size array
     * times the screen density, with the cast truncating the result; for example, 100 × 2.75 gives
     * 275 pixels. The large array is used on tablets.
     */
    private void applyGridLayoutParams(Context context, View itemView) {
        float density = UiUtils.getDisplayDensity(context);
        float size = AndroidUtils.isTablet(context)
                ? DisplayConstants.cardSizeLarge[1]
                : DisplayConstants.cardSize[1];
        GridLayoutManager.LayoutParams layoutParams =
                new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(size * density));
        itemView.setLayoutParams(layoutParams);
    }

    /**
     * Passes the flag to the tracker's setAllSelected; the chosen-items list is left unchanged.
     */
    public void setSelectable(boolean selectable) {
        this.selection.setAllSelected(selectable);
    }

    /**
     * The modified time serves as the stable id, so a row keeps its id across refreshes while that
     * time is unchanged; a position with no item falls back to the base id.
     */
    @Override
    public long getItemId(int position) {
        FileItem item = getItem2(position);
        return item != null ? item.getModifiedTime() : super.getItemId(position);
    }

    /**
     * Favorite is checked first, so a pinned favorite still gets type 1; placeholders share type
     * 1, other pinned rows get 2, and all else gets 9.
     */
    @Override
    public int getItemViewType(int position) {
        FileItem item = items.get(position);
        if (item.isFavorite() || item.isPlaceholder())
            return 1;

        if (item.isPinned())
            return 2;

        return 9;
    }

    /**
     * Both the unfiltered and the visible lists are sorted, so the order stays the same whether or
     * not a search filter is active.
     */
    public void refresh() {
        this.sorter.sort(allItems);
        this.sorter.sort(items);
        notifyDataSetChanged();
    }

    /**
     * An item counts as chosen if it is the same object or its entity matches, so a fresh FileItem
     * wrapping an already chosen entity is found; a null list gives false.
     */
    private boolean containsItem(FileItem item) {
        if (filteredItems != null)
            for (FileItem it : filteredItems) {
                if (it == item || it.matches(item.getEntity()))
                    return true;
            }
        return false;
    }

    /**
     * Only the first match is removed, and the method returns right away because continuing a
     * for-each loop after removing from the list would throw ConcurrentModificationException.
     */
    private void removeItem(FileItem item) {
        if (filteredItems != null)
            for (FileItem it : filteredItems) {
                if (it == item || it.matches(item.getEntity())) {
                    filteredItems.remove(it);
                    return;
                }
            }
    }

    /**
     * Clears the tracker's selection along with the rows, but the chosen-items list is kept.
     */
    @Override
    public void clear() {
        super.clear();
        if (this.selection != null)
            this.selection.clearSelection();
    }

    /**
     * The position indexes the visible rows. When selecting, a null item or entity leaves the list
     * as it is, pinned items are never added, and duplicates are skipped. In single choice mode
     * with A chosen, selecting B leaves [B]. Returns the live list.
     */
    public List<FileItem> setItemSelected(int position, boolean selected) {
        FileItem item = items.get(position);
        if (selected) {
            if (item == null || item.getEntity() == null)
                return filteredItems;
            if (!item.isPinned() && !containsItem(item)) {
                // In single choice mode the new item replaces the previous selection
                if (this.selection.isSingleChoice())
                    filteredItems.clear();
                filteredItems.add(item);
            }
        } else {
            if (containsItem(item))
                removeItem(item);
        }
        return filteredItems;
    }

    public void addEntity(Document2 entity) {
        super.addItem(FileItem.ofFile(entity));
    }

    public void addFolder(Folder folder) {
        super.addItem(FileItem.ofFolder(folder));
    }

    /**
     * Acts only when the mode actually changes; switching it off clears the tracker's selection
     * first, then every row is redrawn.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (this.selection != null && this.selection.isSelectionEnabled() != selectionMode) {
            if (!selectionMode)
                this.selection.clearSelection();
            this.selection.setSelectionEnabled(selectionMode);
            notifyDataSetChanged();
        }
    }

    /**
     * Casts the base adapter's item at this position to FileItem.
     */
    public FileItem getItem2(int position) {
        return (FileItem) super.getItem(position);
    }

    public List<FileItem> getSelectedItems() {
        return filteredItems;
    }

    public void setSingleSelect(boolean enabled) {
        this.selection.setSingleChoice(enabled);
    }

    /**
     * A null item never matches, and an empty constraint matches everything. Type 10 items are
     * searched by the localized Note string instead of their own name, and items with an empty key
     * never match a non-empty constraint. The match is a case-insensitive substring test in the
     * English locale with the constraint trimmed, so " Rep " matches "Quarterly Report".
     */
    @Override
    protected boolean matches(FileItem item) {
        if (item == null)
            return false;

        if (TextUtils.isEmpty(this.constraint))
            return true;

        String searchKey = null;
        if (item.getType() == 10)
            searchKey = ApplicationDelegate.getStringById(R.string.Note);
        else
            searchKey = item.getDisplayName();

        if (TextUtils.isEmpty(searchKey))
            return false;
        return searchKey.toLowerCase(Locale.ENGLISH)
                .contains(this.constraint.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Empties the chosen-items list only; the tracker's selection is not touched.
     */
    public void clearSelectedItems() {
        if (this.filteredItems != null)
            this.filteredItems.clear();
    }
}
