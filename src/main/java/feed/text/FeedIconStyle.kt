package feed.text

/**
 * Icon style of a feed item.
 */
enum class FeedIconStyle {
    /**
     * Five styles; any code that switches on this enum must cover each one.
     */
    ICON_2PX,

    FILE_FORMAT_BADGE,

    TEMPLATE_ICON,

    ACTION_ICON,

    PIN_ICON
}
