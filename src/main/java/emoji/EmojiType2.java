package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** The emojis of picker tab 2, people: the family, occupation and body run of U+1F466 to U+1F487, in code point order. */
public final class EmojiType2 {

    public static final Emojicon[] emojis = EmojiRange.of(0x1F466, 0x1F487);

    private EmojiType2() {
    }
}
