package util.ordering

/**
 * Compares two nullable values. Null is considered less than any other value.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Comparable<*>> compareNullable(f: T?, s: T?): Int {
    // The identity check also makes two nulls compare equal.
    if (f === s) return 0
    if (f == null) return -1
    if (s == null) return 1
    // Unchecked cast: values of incompatible types throw ClassCastException here.
    return (f as Comparable<Any>).compareTo(s)
}

/**
 * One shared comparator instance, cast to the requested type.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Comparable<T>> naturalOrder(): Comparator<T> = NaturalOrderComparator as Comparator<T>
