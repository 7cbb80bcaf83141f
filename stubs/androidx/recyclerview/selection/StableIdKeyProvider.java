// Stand-in for androidx.recyclerview.selection's StableIdKeyProvider (recyclerview-selection is not
// served): the adapter's stable item ids are the keys.
package androidx.recyclerview.selection;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reads ids straight from the adapter for any position and scans all positions for a key, unlike
 * the library, which answers only from ids cached for bound item views.
 */
public final class StableIdKeyProvider extends ItemKeyProvider<Long> {
    private final RecyclerView mRecyclerView;

    public StableIdKeyProvider(RecyclerView recyclerView) {
        super(SCOPE_CACHED);
        mRecyclerView = recyclerView;
    }

    @Override
    public Long getKey(int position) {
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return null;
        }
        return adapter.getItemId(position);
    }

    @Override
    public int getPosition(Long key) {
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (adapter == null || key == null) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == key) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
