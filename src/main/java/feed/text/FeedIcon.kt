/*
 * Contract for a feed item's icon: an icon resource plus a badge resource.
 */
package feed.text

interface FeedIcon {

    val iconRes: Int

    val badgeRes: Int

}
