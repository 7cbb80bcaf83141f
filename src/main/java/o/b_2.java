package o;

import java.util.Collection;
import java.util.LinkedHashSet;

/** A small set that keeps its elements in insertion order. */
public class b_2<E> extends LinkedHashSet<E> {

    public b_2() {
        super();
    }

    public b_2(int capacity) {
        super(capacity);
    }

    public b_2(Collection<? extends E> c) {
        super(c);
    }
}
