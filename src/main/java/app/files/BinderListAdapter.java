/*
 * Holds one flat, sorted list of FileItem entries (folders, a shared header entry and documents)
 * and shows it in a RecyclerView as either a list or a grid. setItems rebuilds the list and calls
 * sortAndRefresh, which sorts in place through FileItemSorter and then rebinds every row. The
 * single-entry add and remove methods only edit the list, so callers must follow them with
 * sortAndRefresh or a notify call. getItemViewType picks an integer layout code that
 * onCreateViewHolder turns into an inflated view. One SelectionTracker, built with its default
 * constructor and so keyed by adapter position, is shared by every holder created here.
 */
package app.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.chat.settings.ChatConfig;
import app.common.SelectionState;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;

import com.belrazo.binder.model.ViewMode;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BinderListAdapter extends RecyclerView.Adapter<BinderItemViewHolder> {

    /**
     * Built once when the class loads, from a string resource; setItems adds it after clearing, so
     * each rebuild holds exactly one header entry.
     */
    public static final FileItem HEADER_ITEM = FileItem.ofTitle(ApplicationDelegate.getStringById(StringRes.header_title));

    private final ItemActionListener listener;
    private boolean editable;
    /**
     * Order here is display order after sorting; an index into this list is both the adapter
     * position and the selection key.
     */
    private List<FileItem> items = new ArrayList<>();
    /**
     * Handed to every holder on bind; replaced through setDataSource.
     */
    private ChatConfig dataSource;
    private FileItemSorter sorter;
    private SelectionState thumbnailLoader;
    private ViewMode viewMode = ViewMode.LIST;
    /**
     * Shared with every holder this adapter creates, so a state change made here reaches the
     * visible rows registered with it.
     */
    private SelectionTracker selection = new SelectionTracker();
    private final BinderEntity binder;

    /**
     * The int codes allow a sort choice to be stored as a number; fromCode returns DATE for any
     * unknown code, for example fromCode(7) gives DATE.
     */
    public enum SortField {
        NAME(0),
        DATE(1),
        TYPE(2),
        AUTHOR(3);

        private int code;

        SortField(int code) {
            this.code = code;
        }

        public static SortField fromCode(int code) {
            for (SortField e : values()) {
                if (e.code == code) return e;
            }
            return DATE;
        }

        public int getCode() {
            return code;
        }
    }

    public enum SortOrder {

        ASC(0),
        DESC(1);

        private int code;

        SortOrder(int code) {
            this.code = code;
        }

        /**
         * Any code other than 0 or 1 falls back to ASC, for example fromCode(-1) gives ASC.
         */
        public static SortOrder fromCode(int code) {
            for (SortOrder e : values()) {
                if (e.code == code) return e;
            }
            return ASC;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Given to each holder when it is created, so it receives row clicks, menu taps and selection
     * toggles.
     */
    public interface ItemActionListener {

        void onItemClicked(View root, int position, long id);

        void onItemDoubleClicked(View root, int position, long id);

        void onItemLongClicked(View root, int position, long id);

        void onItemMenuClicked(View root, int position, long id);

        void onPositionSelected(int position);

        void onItemSelectionToggled(View root, int position, long id, boolean checked);

        void onSelectionCountChanged(int count);
    }

    public BinderListAdapter(ItemActionListener listener, boolean editable, BinderEntity binder) {
        this.listener = listener;
        this.editable = editable;
        this.binder = binder;
        // The sorter is tied to this binder; setSort changes only its field and order.
        this.sorter = new FileItemSorter(binder);
        setHasStableIds(false);
    }


    @Override
    public void onBindViewHolder(BinderItemViewHolder holder, int position) {
        // A null entry leaves the recycled holder showing whatever it was last bound to.
        if (items == null) {
            return;
        }
        FileItem item = items.get(position);
        if (item == null) {
            return;
        }

        holder.bindItem(item, position, editable, dataSource, viewMode, thumbnailLoader);

        // Runs after bindItem because a recycled holder still carries the selected and activated
        // state of its previous position; this registers it under its new position and reapplies
        // the state.
        holder.refreshSelection();
    }

    @Override
    public BinderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Codes come from getItemViewType. Grid layouts get a fixed row height from applyGridSize;
        // list, placeholder, pinned, read-only, add-folder and action rows keep their inflated
        // size.
        switch (viewType) {

            case 9:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_list_item, parent, false);
                break;

            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_placeholder_item, parent, false);
                break;

            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_pinned_item, parent, false);
                break;

            case 7:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_folder_grid_item, parent, false);
                applyGridSize(parent.getContext(), v);
                break;

            case 13:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_signature_list_item, parent, false);
                break;

            case 12:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_read_only_item, parent, false);
                break;

            case 11:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_add_folder_item, parent, false);
                break;

            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_pdf_grid_item, parent, false);
                applyGridSize(parent.getContext(), v);
                break;

            case 6:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_document_grid_item, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_signature_grid_item, parent, false);
                applyGridSize(parent.getContext(), v);
                break;


            // Label text and colour are set once here, at creation, so every recycled action row
            // shows the same formatted subject label.
            case 10: {
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_action_item, parent, false);
                TextView actionView = v.findViewById(ViewIds.title_text);
                String text = ApplicationDelegate.getStringWithArgs(StringRes.label_format,
                        ApplicationDelegate.getStringById(StringRes.label_subject));
                actionView.setText(text);
                actionView.setTextColor(ThemeColors.resolveColor(actionView, ColorIds.action_text));

                break;
            }


            // Code 4, which getItemViewType returns for grid entries with no usable page, lands
            // here.
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.file_grid_item, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
        }
        BinderItemViewHolder holder = new BinderItemViewHolder(v, selection, listener, true);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Checks run in a fixed order: placeholder 1, read-only 12, folder item 10 and pinned 2
        // win over the view mode. For example, a pinned document in grid mode gets 2, not a layout
        // for its page type.
        FileItem item = items.get(position);
        if (item.isPlaceholder()) {
            return 1;
        }

        if (item.isReadOnly()) {
            return 12;
        }

        if (item.isFolderItem()) {
            return 10;
        }

        if (item.isPinned()) {
            return 2;
        }

        // List mode uses only two layouts: 13 for signature files and 9 for everything else.
        if (viewMode == ViewMode.LIST) {
            if (item.isSignatureFile()) {
                return 13;
            }
            return 9;
        }

        // In grid mode a Document2 is drawn from its first page and a Page from itself; anything
        // else, or a document without a first page, gets 4.
        Page page = null;
        EntityBase entity = item.getEntity();
        if (entity instanceof Document2) {
            page = ((Document2) entity).getFirstPage();
        } else if (entity instanceof Page) {
            page = (Page) entity;
        }
        if (page == null) {
            return 4;
        }

        return layoutTypeFor(page);
    }

    // Grid view type by page type
    private int layoutTypeFor(Page page) {
        // Page type 0 maps to 6 (document grid), 20 and 60 to 5 (PDF grid), 30, 40 and 70 to 3
        // (signature grid), and any other type to 4.
        switch (page.getPageType()) {
            case 0:
                return 6;
            case 20:
                return 5;
            case 30:
            case 40:
            case 70:
                return 3;
            case 60:
                return 5;
            default:
                return 4;
        }
    }

    /**
     * Bounds-checked and returns null when out of range, whereas getItemViewType and
     * onBindViewHolder index the list directly.
     */
    public FileItem getItemAt(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Row height is 240 dp on tablets and 200 dp otherwise, scaled by display density; for
     * example, a phone at density 2.0 gets 400 px. Width always matches the parent.
     */
    private void applyGridSize(Context context, View view) {
        int size;
        if (AndroidUtils.isTablet(context)) {
            size = (int) (240 * UiUtils.getDisplayDensity(context));

        } else {
            size = (int) (200 * UiUtils.getDisplayDensity(context));
        }

        ViewGroup.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, size);
        view.setLayoutParams(layoutParams);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Appends with no duplicate check and no notify call; the caller must sort and refresh.
     */
    public FileItem addEntityItem(Document2 entity) {
        FileItem entry = FileItem.ofFile(entity);
        items.add(entry);
        return entry;
    }

    /**
     * Skips a folder whose entry is already in the list by equals.
     */
    public void addBinderItem(Folder folder) {
        FileItem entry = FileItem.ofFolder(folder);
        if (!items.contains(entry)) {
            items.add(entry);
        }
    }

    public void removeBinderItem(Folder folder) {
        // Removes only the first entry that matches the folder and does not notify.
        for (Iterator<FileItem> itr = items.iterator(); itr.hasNext(); ) {
            FileItem item = itr.next();
            if (item != null && item.matches(folder)) {
                itr.remove();
                break;
            }
        }
    }

    public void addItemIfAbsent(FileItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Selection is keyed by position, so after a reorder a selected key refers to whatever item
     * now sits at that index.
     */
    public void sortAndRefresh() {
        sorter.sort(items);
        notifyDataSetChanged();
    }

    /**
     * Notifies only when the mode really changes, because view types depend on it and every row
     * must be recreated.
     */
    public void setViewMode(ViewMode viewMode) {
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Takes effect only at the next sortAndRefresh.
     */
    public void setSort(SortField field, SortOrder order) {
        sorter.setSort(field, order);
    }


    public void setDataSource(ChatConfig thumbnailLoader) {
        this.dataSource = thumbnailLoader;
    }

    /**
     * The entity argument is ignored; the whole list is sorted and rebound.
     */
    public void onEntityChanged(EntityBase entity) {
        sortAndRefresh();
    }

    public void setItems(List<Folder> folders, List<Document2> docs) {

        // Only the clear runs under the lock; the additions below run outside it.
        synchronized (items) {
            if (items != null) {
                items.clear();
            }
        }

        // The list is built as folders, then the header, then documents, and sorting then decides
        // the final order. For example, 2 folders and 3 documents give 6 entries.
        if (folders != null) {
            for (Folder binder : folders) {
                addBinderItem(binder);
            }
        }
        addItemIfAbsent(HEADER_ITEM);

        if (docs != null) {
            for (Document2 doc : docs) {
                addEntityItem(doc);
            }
        }
        sortAndRefresh();
    }


    /**
     * Returns the first entry for which matches is true, or null.
     */
    public FileItem findItemFor(Document2 doc) {
        for (FileItem e : items) {
            if (e.matches(doc)) {
                return e;
            }
        }
        return null;
    }


    /**
     * Positions at or past the end give false.
     */
    public boolean isSpecialAt(int position) {
        if (position >= items.size()) {
            return false;
        }
        FileItem item = items.get(position);
        return item.isFavorite() || item.isPlaceholder() || item.isReadOnly();
    }


    /**
     * Turns selected positions into documents. It skips positions past the end of the list and
     * pinned, placeholder and read-only entries, and casts the entity of every other entry to
     * Document2.
     */
    public List<Document2> getSelectedEntities() {
        List<Document2> selected = new ArrayList<>();

        if (selection == null) {
            return selected;
        }
        List<Integer> positions = selection.getSelectedPositions();
        if (positions == null) {
            return selected;
        }
        for (int pos : positions) {
            if (pos >= items.size()) {
                continue;
            }
            FileItem item = items.get(pos);
            if (!item.isPinned() && !item.isPlaceholder() && !item.isReadOnly()) {
                selected.add((Document2) item.getEntity());
            }
        }
        return selected;
    }

    /**
     * Only entries that are pending signature become selected; others keep their state. getItemId
     * is not overridden, so it returns RecyclerView.NO_ID, and the position-keyed tracker ignores
     * that value.
     */
    public void selectAllItems() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemAt(i).isPendingSignature()) {
                if (selection != null) {
                    selection.setSelected(i, getItemId(i), true);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only pending-signature entries, mirroring selectAllItems.
     */
    public void deselectAllItems() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemAt(i).isPendingSignature()) {
                if (selection != null) {
                    selection.setSelected(i, getItemId(i), false);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionEnabled() {
        return selection != null && selection.isSelectionEnabled();
    }

    /**
     * Looks only at pending-signature entries that are neither pinned nor placeholders. It is true
     * when there are none, and also when the tracker is null.
     */
    public boolean areAllVisibleSelected() {
        final int itemCount = getItemCount();
        boolean allAtOnce = true;
        for (int i = 0; i < itemCount; i++) {
            FileItem item = getItemAt(i);
            if (item != null && item.isPendingSignature()) {
                if (!item.isPinned() && !item.isPlaceholder()) {
                    if (selection != null && (!selection.isSelected(i, getItemId(i)))) {
                        allAtOnce = false;
                    }
                }
            }
        }
        return allAtOnce;
    }


    public void setSelectionEnabled(boolean enabled) {
        // Nothing happens, and no rebind occurs, if the mode already has the requested value.
        if (selection != null && selection.isSelectionEnabled() != enabled) {
            if (!enabled) {
                // Turning selection off drops every selected key first; clearSelection also
                // switches the mode off, and the following call sets it again and refreshes the
                // registered holders.
                selection.clearSelection();
            }
            selection.setSelectionEnabled(enabled);
            notifyDataSetChanged();
        }
    }

    /**
     * True for an empty list, and when every entry is a favourite, placeholder, folder item or
     * read-only.
     */
    public boolean isAllPlaceholders() {
        for (FileItem item : items) {
            if (!item.isFavorite() && !item.isPlaceholder() && !item.isFolderItem() && !item.isReadOnly()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any non-null entry is neither pinned nor a placeholder.
     */
    public boolean hasRealItems() {
        if (items == null) {
            return false;
        }
        for (FileItem e : items) {
            if (e != null && !e.isPinned() && !e.isPlaceholder()) {
                return true;
            }
        }
        return false;
    }

    public void removeEntity(Document2 entity) {
        // Holds the lock while iterating, removes only the first matching entry, and does not
        // notify.
        synchronized (items) {
            for (Iterator<FileItem> itr = items.iterator(); itr.hasNext(); ) {
                FileItem item = itr.next();
                if (item != null && item.matches(entity)) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    /**
     * Compares by reference, not with matches, so a different Document2 object for the same file
     * gives -1.
     */
    public int indexOfEntity(Document2 entity) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                EntityBase ent = item.getEntity();
                if (ent instanceof Document2) {
                    if (entity == ent) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

}
