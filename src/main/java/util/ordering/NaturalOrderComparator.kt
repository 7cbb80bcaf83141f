package util.ordering

/**
 * Represents a natural order comparator, that compares [Comparable] objects using their natural ordering.
 */
internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)
    /**
     * Returns the shared reverse singleton, so reversing twice yields this object.
     */
    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
