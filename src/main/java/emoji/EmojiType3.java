package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** The emojis of picker tab 3, animals and nature: U+1F400 to U+1F43F, in code point order. */
public final class EmojiType3 {

    public static final Emojicon[] emojis = EmojiRange.of(0x1F400, 0x1F43F);

    private EmojiType3() {
    }
}
