package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** The emojis of picker tab 5, symbols: U+1F500 to U+1F53D, in code point order. */
public final class EmojiType5 {

    public static final Emojicon[] emojis = EmojiRange.of(0x1F500, 0x1F53D);

    private EmojiType5() {
    }
}
