/*
 * Parcelable value holding an emoji as a String, built from a char, a Unicode code point or a
 * string. Equality and hashing use that string alone. getEmojiesByType returns the predefined
 * arrays for categories 1 to 5. writeToParcel writes type, character and emoji in that order, and
 * the Parcel constructor reads them back in the same order, so the two must change together.
 */
package com.belrazo.mepsdk.emojicon;

import android.os.Parcel;
import android.os.Parcelable;

import emoji.EmojiType1;
import emoji.EmojiType2;
import emoji.EmojiType3;
import emoji.EmojiType4;
import emoji.EmojiType5;

public class Emojicon implements Parcelable {

    /**
     * type and character are assigned only in the Parcel constructor. The factories and the String
     * constructor leave both at 0, and neither field is part of equals.
     */
    private int type;
    private String emoji;
    private char character;

    public static final Creator<Emojicon> CREATOR = new Creator<Emojicon>() {
        @Override
        public Emojicon createFromParcel(Parcel source) {
            return new Emojicon(source);
        }

        @Override
        public Emojicon[] newArray(int size) {
            return new Emojicon[size];
        }
    };

    public static Emojicon ofChar(char ic) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = Character.toString(ic);
        return emojicon;

    }

    public static Emojicon ofCodePoint(int point) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = Emojicon.codePointToString(point);
        return emojicon;
    }

    public static Emojicon ofString(String sCodePoint) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = sCodePoint;
        return emojicon;
    }

    /**
     * Returns the static arrays themselves, so a caller that writes into one changes it for every
     * caller. Any other type throws IllegalArgumentException.
     */
    public static Emojicon[] getEmojiesByType(int type) {
        switch (type) {
            case 1:
                return EmojiType1.emojis;
            case 2:
                return EmojiType2.emojis;
            case 3:
                return EmojiType3.emojis;
            case 4:
                return EmojiType4.emojis;
            case 5:
                return EmojiType5.emojis;
            default:
                throw new IllegalArgumentException("Invalid emojicon type: " + type);
        }
    }

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    private Emojicon() {
    }

    public Emojicon(Parcel in) {
        this.type = in.readInt();
        // The char was written as an int and is narrowed back here.
        this.character = (char)in.readInt();
        this.emoji = in.readString();

    }

    /**
     * A code point that fits in one char becomes a one-char string: 0x41 gives "A". A
     * supplementary point such as 0x10000 has charCount 2 and becomes a two-char surrogate pair.
     */
    public static final String codePointToString(int point) {
        if (Character.charCount(point) == 1) {
            return String.valueOf((char) point);
        } else {
            char[] chars = Character.toChars(point);
            return new String(chars);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only the emoji string is compared, and hashCode below uses the same string, so equal
        // objects hash alike.
        return o instanceof Emojicon && this.emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.character);
        dest.writeString(this.emoji);
    }
}
