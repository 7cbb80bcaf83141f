package feed.text

/**
 * Every create method returns this, except the details and icon ones.
 */
interface Labeled {
    fun getLabel(): String
}
