/*
 * Keeps selection in a SparseBooleanArray keyed by adapter position or, with stableIds, by the
 * item id narrowed to int. Holders register in a WeakItemCache under the same key through
 * bindHolder, so a state change can be pushed to the cached holder for that key. A holder's
 * selected flag shows whether selection mode is on, and its activated flag shows whether that item
 * is chosen.
 */
package app.files;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker {


    private final WeakItemCache store;
    private boolean stableIds;
    private boolean singleChoice = false;
    private boolean selectionEnabled;
    /**
     * Deselected keys stay in the array with false, which is why getSelectedPositions checks each
     * value.
     */
    private SparseBooleanArray selected = new SparseBooleanArray();
    /**
     * Only stored and returned; it is not derived from the selected keys.
     */
    private boolean allSelected;


    public SelectionTracker() {
        this(false);
    }

    public SelectionTracker(boolean stableIds) {
        this.stableIds = stableIds;
        this.store = new WeakItemCache(stableIds);
    }


    private void updateHolder(SelectableItem holder) {
        if (holder == null) {
            return;
        }
        holder.setSelected(selectionEnabled);
        int id = stableIds ? (int) holder.getItemId() : holder.getPosition();
        // A key never written reads as false.
        holder.setActivated(selected.get(id));
    }

    /**
     * Also turns selection mode off, which refreshes every cached holder.
     */
    public void clearSelection() {
        selected.clear();
        setSelectionEnabled(false);
    }

    /**
     * Does not check selectionEnabled, unlike toggleAt. In single-choice mode, selecting key 3
     * while 1 is selected sets 1 to false and refreshes the holder for 1 if it is cached.
     */
    public void setSelected(int position, long id, boolean value) {

        final int realKey = stableIds ? (int) id : position;

        selected.put(realKey, value);

        SelectableItem holder = store.getItem(realKey);

        updateHolder(holder);

        if (singleChoice && value) {
            for (int i = 0; i < selected.size(); i++) {
                int aux = selected.keyAt(i);

                if (aux != realKey && selected.get(aux)) {
                    selected.put(aux, false);

                    SelectableItem helper = store.getItem(aux);
                    updateHolder(helper);
                }
            }
        }
    }

    /**
     * The View is now visible and the status of the selection must be applied
     * on this holder
     *
     * @param holder The holder that refreshes its UI
     */
    public void bindHolder(SelectableItem holder, int position, long id) {
        // Must use the same key rule as setSelected, or state changes would miss this holder.
        if (stableIds) {
            store.put(holder, (int) id);
        } else {
            store.put(holder, position);
        }
        updateHolder(holder);
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        updateAllHolders();
    }

    public boolean isSelected(int position, long id) {
        int realKey = stableIds ? (int) id : position;
        return selected.get(realKey);
    }

    /**
     * Despite the name, these are item ids when stableIds is set. SparseBooleanArray keeps keys
     * sorted, so the list is in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                positions.add(selected.keyAt(i));
            }
        }
        return positions;
    }

    public void setSingleChoice(boolean b) {
        this.singleChoice = b;
    }


    public boolean isSingleChoice() {
        return singleChoice;
    }

    private void updateAllHolders() {
        for (SelectableItem item : store.getItems()) {
            updateHolder(item);
        }
    }

    /**
     * Returns false and changes nothing while selection mode is off.
     */
    public boolean toggleAt(int position, long id) {
        if (selectionEnabled) {
            boolean isSelected = isSelected(position, id);
            setSelected(position, id, !isSelected);
            return true;
        }
        return false;
    }

    public boolean toggle(SelectableItem item) {
        return toggleAt(item.getPosition(), item.getItemId());
    }


    public void setAllSelected(boolean b) {
        allSelected = b;
    }

    public boolean isAllSelected() {
        return allSelected;
    }


    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }
}
