package callbacks;

import java.util.List;

/**
 * Told of items created, updated and deleted in a repository's list (ChannelRepository calls
 * onCreated, onUpdated and onDeleted). Implementations name the three calls in other ways too
 * (onLoaded/onChanged, onRelationsAdded/onRelationsUpdated/onRelationsRemoved): each call passes
 * down its chain of names until one is implemented.
 */
public interface ChangeListener<T> {
    default void onCreated(List<T> items) {
        onLoaded(items);
    }

    default void onLoaded(List<T> items) {
        onRelationsAdded(items);
    }

    default void onRelationsAdded(List<T> items) {
    }

    default void onUpdated(List<T> items) {
        onChanged(items);
    }

    default void onChanged(List<T> items) {
        onRelationsUpdated(items);
    }

    default void onRelationsUpdated(List<T> items) {
    }

    default void onDeleted(List<T> items) {
        onRelationsRemoved(items);
    }

    default void onRelationsRemoved(List<T> items) {
    }
}
