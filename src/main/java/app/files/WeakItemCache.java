/*
 * Remembers list rows by position through weak references, so cached rows can still be garbage
 * collected.
 */
package app.files;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class WeakItemCache {
    private boolean useItemId;
    private SparseArray<WeakReference<SelectableItem>> entries = new SparseArray();

    public WeakItemCache( boolean forMemory ) {
        this.useItemId = forMemory;
    }

    /**
     * Returns an item only if it is still reachable and its current key still equals the looked-up
     * position. The key is the item id when useItemId is set, and the adapter position otherwise.
     * A stale entry is removed and null is returned.
     */
    public SelectableItem getItem( int position ) {
        WeakReference<SelectableItem> ref = this.entries.get( position );
        if ( ref == null ) {
            return null;
        } else {
            SelectableItem item = ref.get();
            int itemPosition = -1;
            if ( item != null ) {
                if ( this.useItemId ) {
                    itemPosition = (int)item.getItemId();
                } else {
                    itemPosition = item.getPosition();
                }
            }

            if ( item != null && itemPosition == position ) {
                return item;
            } else {
                this.entries.remove( position );
                return null;
            }
        }
    }

    public List<SelectableItem> getItems() {
        List<SelectableItem> items = new ArrayList();

        for( int entryIndex = 0; entryIndex < this.entries.size(); ++entryIndex ) {
            SelectableItem item = this.getItem( this.entries.keyAt( entryIndex ) );
            if ( item != null ) {
                items.add( item );
            } else {
                // getItem removed the stale entry, so the next entry has shifted into this index,
                // and the index is stepped back to revisit it.
                --entryIndex;
            }
        }

        return items;
    }

    public void put( SelectableItem view, int position ) {
        this.entries.put( position, new WeakReference( view ) );
    }
}
