package collection;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order their keys were first put, so values() lists them
 * in that order; putting an existing key again replaces its value in place.
 */
public class IndexedMap<K, V> extends LinkedHashMap<K, V> {
}
