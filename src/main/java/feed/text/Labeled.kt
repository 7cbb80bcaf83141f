package feed.text

/**
 * Every create method returns this, except the details and icon ones.
 */
interface Labeled {
    val label: String

    /** The label, under the name the feed and status callers read. */
    fun getText(): String = label
}
