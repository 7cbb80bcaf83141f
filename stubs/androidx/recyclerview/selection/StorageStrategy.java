// Stand-in for androidx.recyclerview.selection's StorageStrategy (recyclerview-selection is not
// served): writes a selection into a Bundle and reads it back.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Writes only the entries, with no key type name, and reads them back without checking a type,
 * unlike the library, which stores the key type and gives null when it does not match.
 */
public abstract class StorageStrategy<K> {
    static final String SELECTION_ENTRIES = "androidx.recyclerview.selection.entries";

    private final Class<K> mType;

    StorageStrategy(Class<K> type) {
        mType = type;
    }

    public abstract Selection<K> asSelection(Bundle state);

    public abstract Bundle asBundle(Selection<K> selection);

    Class<K> getType() {
        return mType;
    }

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>(String.class) {
            @Override
            public Selection<String> asSelection(Bundle state) {
                Selection<String> selection = new Selection<>();
                ArrayList<String> stored = state.getStringArrayList(SELECTION_ENTRIES);
                // A bundle with no entries gives an empty selection here, where the library gives
                // null.
                if (stored != null) {
                    selection.mSelection.addAll(stored);
                }
                return selection;
            }

            @Override
            public Bundle asBundle(Selection<String> selection) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(SELECTION_ENTRIES, new ArrayList<>(selection.mSelection));
                return bundle;
            }
        };
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>(Long.class) {
            @Override
            public Selection<Long> asSelection(Bundle state) {
                Selection<Long> selection = new Selection<>();
                long[] stored = state.getLongArray(SELECTION_ENTRIES);
                if (stored != null) {
                    for (long key : stored) {
                        selection.mSelection.add(key);
                    }
                }
                return selection;
            }

            @Override
            public Bundle asBundle(Selection<Long> selection) {
                long[] keys = new long[selection.size()];
                int i = 0;
                for (Long key : selection) {
                    keys[i++] = key;
                }
                Bundle bundle = new Bundle();
                bundle.putLongArray(SELECTION_ENTRIES, keys);
                return bundle;
            }
        };
    }

    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(Class<K> type) {
        return new StorageStrategy<K>(type) {
            @Override
            public Selection<K> asSelection(Bundle state) {
                Selection<K> selection = new Selection<>();
                ArrayList<K> stored = state.getParcelableArrayList(SELECTION_ENTRIES);
                if (stored != null) {
                    selection.mSelection.addAll(stored);
                }
                return selection;
            }

            @Override
            public Bundle asBundle(Selection<K> selection) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(SELECTION_ENTRIES, new ArrayList<>(selection.mSelection));
                return bundle;
            }
        };
    }
}
