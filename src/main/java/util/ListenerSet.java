package util;

import java.util.LinkedHashSet;

/**
 * A set that keeps insertion order, used for listener lists and id sets; each element once.
 */
public class ListenerSet<E> extends LinkedHashSet<E> {
    public ListenerSet() {
        super();
    }

    public ListenerSet(int initialCapacity) {
        super(initialCapacity);
    }
}
