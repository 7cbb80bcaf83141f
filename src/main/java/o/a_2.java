package o;

import java.util.LinkedHashMap;

/** A small map that keeps its entries in insertion order. */
public class a_2<K, V> extends LinkedHashMap<K, V> {

    public a_2() {
        super();
    }

    public a_2(int capacity) {
        super(capacity);
    }
}
