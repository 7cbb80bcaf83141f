// Stand-in for androidx.recyclerview.selection's SelectionTracker (recyclerview-selection is not
// served): keeps the selected keys, asks the predicate before each change, tells observers and the
// adapter, saves and restores the selection, and selects by long press (then toggles by tap while
// a selection exists or on an item's selection hotspot) through the RecyclerView's touch events.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects only by long press and by tap, with none of the library's drag, range, band or mouse
 * selection.
 */
public abstract class SelectionTracker<K> {

    public static final String SELECTION_CHANGED_MARKER = "Selection-Changed";

    public abstract void addObserver(SelectionObserver<K> observer);

    public abstract boolean hasSelection();

    public abstract Selection<K> getSelection();

    public abstract void copySelection(MutableSelection<K> dest);

    public abstract boolean isSelected(K key);

    public abstract boolean clearSelection();

    public abstract boolean setItemsSelected(Iterable<K> keys, boolean selected);

    public abstract boolean select(K key);

    public abstract boolean deselect(K key);

    public abstract void onSaveInstanceState(Bundle state);

    public abstract void onRestoreInstanceState(Bundle state);

    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {
        private final String mSelectionId;
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final StorageStrategy<K> mStorage;
        private SelectionPredicate<K> mSelectionPredicate = SelectionPredicates.createSelectAnything();

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            mSelectionId = selectionId;
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
            mStorage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            mSelectionPredicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            DefaultSelectionTracker<K> tracker = new DefaultSelectionTracker<>(mSelectionId, mKeyProvider,
                    mSelectionPredicate, mStorage, mRecyclerView);
            tracker.attachTouch(mRecyclerView, mDetailsLookup);
            return tracker;
        }
    }

    static final class DefaultSelectionTracker<K> extends SelectionTracker<K> {
        private static final String EXTRA_SAVED_SELECTION_PREFIX = "androidx.recyclerview.selection";

        private final Selection<K> mSelection = new Selection<>();
        private final List<SelectionObserver<K>> mObservers = new ArrayList<>();
        private final String mSelectionId;
        private final ItemKeyProvider<K> mKeyProvider;
        private final SelectionPredicate<K> mSelectionPredicate;
        private final StorageStrategy<K> mStorage;
        private final RecyclerView mRecyclerView;

        DefaultSelectionTracker(String selectionId, ItemKeyProvider<K> keyProvider,
                SelectionPredicate<K> selectionPredicate, StorageStrategy<K> storage, RecyclerView recyclerView) {
            mSelectionId = selectionId;
            mKeyProvider = keyProvider;
            mSelectionPredicate = selectionPredicate;
            mStorage = storage;
            mRecyclerView = recyclerView;
        }

        void attachTouch(RecyclerView recyclerView, ItemDetailsLookup<K> detailsLookup) {
            final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                            // A tap that lands on no item with a key leaves the selection as it is
                            // here, whereas the library's touch handling clears the selection on
                            // such a tap.
                            if (details == null || details.getSelectionKey() == null) {
                                return false;
                            }
                            if (!hasSelection() && !details.inSelectionHotspot(e)) {
                                return false;
                            }
                            K key = details.getSelectionKey();
                            return isSelected(key) ? deselect(key) : select(key);
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            K key = keyAt(detailsLookup, e);
                            if (key != null) {
                                select(key);
                            }
                        }
                    });
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    detector.onTouchEvent(e);
                    return false;
                }
            });
        }

        private K keyAt(ItemDetailsLookup<K> detailsLookup, MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            return details == null ? null : details.getSelectionKey();
        }

        @Override
        public void addObserver(SelectionObserver<K> observer) {
            mObservers.add(observer);
        }

        @Override
        public boolean hasSelection() {
            return !mSelection.isEmpty();
        }

        @Override
        public Selection<K> getSelection() {
            return mSelection;
        }

        @Override
        public void copySelection(MutableSelection<K> dest) {
            dest.mSelection.clear();
            dest.mSelection.addAll(mSelection.mSelection);
        }

        @Override
        public boolean isSelected(K key) {
            return mSelection.contains(key);
        }

        @Override
        public boolean clearSelection() {
            if (!hasSelection()) {
                return false;
            }
            for (K key : new ArrayList<>(mSelection.mSelection)) {
                mSelection.mSelection.remove(key);
                onItemStateChanged(key, false);
            }
            notifySelectionChanged();
            return true;
        }

        @Override
        public boolean setItemsSelected(Iterable<K> keys, boolean selected) {
            boolean changed = false;
            for (K key : keys) {
                boolean itemChanged = selected
                        ? canSetState(key, true) && mSelection.mSelection.add(key)
                        : canSetState(key, false) && mSelection.mSelection.remove(key);
                if (itemChanged) {
                    onItemStateChanged(key, selected);
                }
                changed |= itemChanged;
            }
            if (changed) {
                notifySelectionChanged();
            }
            return changed;
        }

        @Override
        public boolean select(K key) {
            if (mSelection.contains(key) || !canSetState(key, true)) {
                return false;
            }
            if (!mSelectionPredicate.canSelectMultiple() && hasSelection()) {
                for (K other : new ArrayList<>(mSelection.mSelection)) {
                    mSelection.mSelection.remove(other);
                    onItemStateChanged(other, false);
                }
            }
            mSelection.mSelection.add(key);
            onItemStateChanged(key, true);
            notifySelectionChanged();
            return true;
        }

        @Override
        public boolean deselect(K key) {
            if (!mSelection.contains(key) || !canSetState(key, false)) {
                return false;
            }
            mSelection.mSelection.remove(key);
            onItemStateChanged(key, false);
            notifySelectionChanged();
            return true;
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            if (mSelection.isEmpty()) {
                return;
            }
            state.putBundle(EXTRA_SAVED_SELECTION_PREFIX + ":" + mSelectionId, mStorage.asBundle(mSelection));
        }

        @Override
        public void onRestoreInstanceState(Bundle state) {
            if (state == null) {
                return;
            }
            Bundle stored = state.getBundle(EXTRA_SAVED_SELECTION_PREFIX + ":" + mSelectionId);
            if (stored == null) {
                return;
            }
            Selection<K> restored = mStorage.asSelection(stored);
            mSelection.mSelection.clear();
            for (K key : restored) {
                if (canSetState(key, true)) {
                    mSelection.mSelection.add(key);
                    onItemStateChanged(key, true);
                }
            }
            for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) {
                observer.onSelectionRestored();
            }
        }

        private boolean canSetState(K key, boolean nextState) {
            return key != null && mSelectionPredicate.canSetStateForKey(key, nextState);
        }

        private void onItemStateChanged(K key, boolean selected) {
            for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) {
                observer.onItemStateChanged(key, selected);
            }
            int position = mKeyProvider.getPosition(key);
            RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
            if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
                adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
            }
        }

        private void notifySelectionChanged() {
            for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) {
                observer.onSelectionChanged();
            }
        }
    }
}
