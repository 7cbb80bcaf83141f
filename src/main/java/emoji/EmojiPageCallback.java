package emoji;

/**
 * What an emoji grid page is handed by the pager that holds it (EmojiPagerFragment); the page keeps
 * it and calls nothing on it.
 */
public interface EmojiPageCallback {
}
