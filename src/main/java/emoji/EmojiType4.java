package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** The emojis of picker tab 4, travel and places: the transport and map symbols, U+1F680 to U+1F6C5, in code point order. */
public final class EmojiType4 {

    public static final Emojicon[] emojis = EmojiRange.of(0x1F680, 0x1F6C5);

    private EmojiType4() {
    }
}
