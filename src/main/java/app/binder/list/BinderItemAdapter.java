/*
 * Shows a filterable, sortable list of files and folders in a RecyclerView, wrapping each entity
 * in a FileItem before it reaches the base adapter. getItemViewType picks a row kind from the
 * item's flags, and onCreateViewHolder inflates the matching layout, giving grid layouts a
 * density-scaled fixed height. Every holder shares one SelectionTracker and the listener passed to
 * the constructor, so setSelectionMode followed by a full rebind is how the selection UI updates.
 * Filtering goes through matches, and clearCaches re-sorts with the date-descending sorter.
 */
package app.binder.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import app.ApplicationDelegate;
import app.files.BinderItemViewHolder;
import app.files.FileItem;
import app.files.FileItemSorter;
import app.files.BinderListAdapter;
import app.files.SelectionTracker;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.ui.BaseFilterableRecyclerAdapter;

import com.belrazo.binder.model.ViewMode;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.DisplayConstants;

import java.util.Locale;

public class BinderItemAdapter extends BaseFilterableRecyclerAdapter<FileItem, BinderItemViewHolder> {
    private FileItemSorter sorter;

    private BinderListAdapter.ItemActionListener listener;
    private SelectionTracker selectionState = new SelectionTracker();

    public BinderItemAdapter(BinderListAdapter.ItemActionListener listener) {
        this.listener = listener;
        // The sorter starts out ordering by date, newest first; clearCaches is where it is
        // applied.
        sorter = new FileItemSorter(null);
        sorter.setSort(BinderListAdapter.SortField.DATE, BinderListAdapter.SortOrder.DESC);
    }

    /**
     * Gives a grid cell a fixed pixel height: the second entry of the card size array, which is
     * larger on tablets, times the display density. For example, density 2.0 and a size of 150
     * give 300 px, and the width fills the parent.
     */
    private void adjustGridItemHeight(Context context, View itemView) {
        float displayDensity = UiUtils.getDisplayDensity(context);
        boolean isTablet = AndroidUtils.isTablet(context);
        float cardSize = isTablet ? DisplayConstants.cardSizeLarge[1] : DisplayConstants.cardSize[1];
        int cardHeightInPx = (int) (displayDensity * cardSize);
        itemView.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeightInPx));
    }

    /**
     * Favorite and placeholder items get type 1 even when also pinned, because that check comes
     * first; pinned-only items get 2 and all others 9, each with a matching case in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        FileItem item = items.get(position);
        if (item.isFavorite() || item.isPlaceholder()) {
            return 1;
        } else if (item.isPinned()) {
            return 2;
        } else {
            // default view type value.
            return 9;
        }
    }

    public void addBinder(Document2 binder) {
        super.addItem(FileItem.ofFile(binder));
    }

    public void addEntity(Folder entity) {
        super.addItem(FileItem.ofFolder(entity));
    }

    public void setSelectionMode(boolean enabled) {
        // Returns early when the mode is unchanged, so repeated calls do not trigger a full
        // rebind.
        if (selectionState == null || selectionState.isSelectionEnabled() == enabled) {
            return;
        }
        // The selection is emptied before selection is disabled, so rows bound afterwards show
        // nothing selected.
        if (!enabled) {
            selectionState.clearSelection();
        }
        selectionState.setSelectionEnabled(enabled);
        // All rows rebind so each holder's refreshSelection picks up the new mode from the shared
        // tracker.
        super.notifyDataSetChanged();
    }

    @Override
    protected boolean matches(FileItem item) {
        if (item == null) {
            return false;
        }

        // An empty constraint lets every non-null item through.
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }
        CharSequence displayName;

        // Items of type 10 are matched against a fixed title string rather than their own display
        // name.
        if (item.getType() == 10) {
            displayName = ApplicationDelegate.getStringById(StringRes.meet_item_title);
        } else {
            displayName = item.getDisplayName();
        }

        if (TextUtils.isEmpty(displayName)) {
            return false;
        }

        // Compares case-insensitively, with the constraint trimmed but the name left as is. For
        // example, " Plan " becomes "plan" and matches "Q3 Planning". Locale.ENGLISH keeps
        // lowercasing independent of the device locale, such as the Turkish dotted i.
        return displayName.toString().toLowerCase(Locale.ENGLISH).contains(constraint.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    public FileItem getItem4(int position) {
        return super.getItem(position);
    }

    /**
     * Re-sorts both allItems and items in place with the date-descending sorter, then redraws
     * every row.
     */
    public void clearCaches() {
        sorter.sort(allItems);
        sorter.sort(items);
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BinderItemViewHolder holder, int position) {
        // Every row is bound in list mode whatever its view type. refreshSelection runs after bind
        // so the checked state matches the shared tracker.
        FileItem item = items.get(position);
        holder.bind(item, position, true, ViewMode.LIST);
        holder.refreshSelection();
    }

    @Override
    public BinderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_favorite, parent, false);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_pinned, parent, false);
                break;
            case 3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.grid_item_binder, parent, false);
                adjustGridItemHeight(parent.getContext(), itemView);
                break;
            case 4:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.grid_item_entity, parent, false);
                adjustGridItemHeight(parent.getContext(), itemView);
                break;
            case 5:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.grid_item_page, parent, false);
                adjustGridItemHeight(parent.getContext(), itemView);
                break;
            case 6:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.grid_item_webpage, parent, false);
                adjustGridItemHeight(parent.getContext(), itemView);
                break;
            case 7:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.grid_item_video, parent, false);
                adjustGridItemHeight(parent.getContext(), itemView);
                break;
            case 8:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_meet, parent, false);
                break;
            case 9: // default view holder.
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_default, parent, false);
                break;
        }
        // A view type with no case above falls back to the default list layout, so a holder is
        // always created.
        if (itemView == null) { // unknown view type
            itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_default, parent, false);
        }
        // Each holder gets the same selectionState and listener, which is how setSelectionMode
        // reaches rows already on screen.
        return new BinderItemViewHolder(itemView, selectionState, false, false, listener, false);
    }
}
