package util.ordering

/**
 * Represents a reverse order comparator, that compares [Comparable] objects in the reverse of their natural order.
 */
internal object ReverseOrderComparator : Comparator<Comparable<Any>> {
    /**
     * Arguments are swapped, inverting the natural order.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    /**
     * Returns the natural singleton, undoing the reversal.
     */
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
