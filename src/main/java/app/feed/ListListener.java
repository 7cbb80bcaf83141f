/*
 * Receives batches of created, deleted or updated entries from a list manager.
 */
package app.feed;

import java.util.Collection;

public interface ListListener<T> {
    void onCreated(Collection<T> list);

    void onDeleted(Collection<T> list);

    void onUpdated(Collection<T> list);
}
