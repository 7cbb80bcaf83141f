package com.belrazo.mepsdk.util2;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;

/**
 * Checks and small conversions of strings.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return text == null || TextUtils.getTrimmedLength(text) == 0;
    }

    /** "" for a blank string, else the string itself. */
    public static String emptyIfBlank(String text) {
        return isBlank(text) ? "" : text;
    }

    /** The part of an email address before the '@'; the text itself when it has none. */
    public static String getUsernameFromEmail(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    /** Whether the whole text is one email address. */
    public static boolean isEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Decodes length bytes from offset in the named charset; an unknown charset gives the
     * platform's default decoding.
     */
    public static String decodeBytes(byte[] bytes, int offset, int length, String charsetName) {
        try {
            return new String(bytes, offset, length, charsetName);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, offset, length);
        }
    }
}
