package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** The emojis of picker tab 1, smileys and emotion: the emoticons block, U+1F600 to U+1F64F, in code point order. */
public final class EmojiType1 {

    public static final Emojicon[] emojis = EmojiRange.of(0x1F600, 0x1F64F);

    private EmojiType1() {
    }
}
