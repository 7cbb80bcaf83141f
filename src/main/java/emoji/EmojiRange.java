package emoji;

import com.belrazo.mepsdk.emojicon.Emojicon;

/** Builds a picker tab's emojis from a run of Unicode code points. */
final class EmojiRange {

    private EmojiRange() {
    }

    /** One Emojicon for each code point from first to last, both included. */
    static Emojicon[] of(int first, int last) {
        Emojicon[] emojis = new Emojicon[last - first + 1];
        for (int i = 0; i < emojis.length; i++) {
            emojis[i] = Emojicon.ofCodePoint(first + i);
        }
        return emojis;
    }
}
