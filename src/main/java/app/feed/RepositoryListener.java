/*
 * Adds a full-load callback, onItemsLoaded, to ListListener's change callbacks.
 */
package app.feed;

import java.util.Collection;

public interface RepositoryListener<T> extends ListListener<T> {
    void onItemsLoaded(Collection<T> items);
}
