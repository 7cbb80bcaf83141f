package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** What a grid page shows when it is made without arguments: the smileys of the first tab. */
public final class DefaultEmojicons {

    public static final Emojicon[] DATA = EmojiType1.emojis;

    private DefaultEmojicons() {
    }
}
