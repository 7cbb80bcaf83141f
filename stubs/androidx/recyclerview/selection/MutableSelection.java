// Stand-in for androidx.recyclerview.selection's MutableSelection (recyclerview-selection is not
// served): a selection copy the caller may change.
package androidx.recyclerview.selection;

public final class MutableSelection<K> extends Selection<K> {
    public boolean add(K key) {
        return mSelection.add(key);
    }

    public boolean remove(K key) {
        return mSelection.remove(key);
    }

    public void clear() {
        mSelection.clear();
    }
}
