// Stand-in for androidx.recyclerview.selection's Selection (recyclerview-selection is not served):
// the selected keys in selection order.
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps one set of keys with no provisional part, which the library also counts.
 */
public class Selection<K> implements Iterable<K> {
    final Set<K> mSelection = new LinkedHashSet<>();

    public boolean contains(K key) {
        return mSelection.contains(key);
    }

    public int size() {
        return mSelection.size();
    }

    public boolean isEmpty() {
        return mSelection.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
        return mSelection.iterator();
    }

    @Override
    public String toString() {
        return "Selection{" + mSelection + "}";
    }
}
