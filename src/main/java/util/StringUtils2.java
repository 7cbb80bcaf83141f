package util;

import java.util.Locale;

/**
 * Null-safe string checks shared by the SDK.
 */
public final class StringUtils2 {
    private StringUtils2() {
    }

    /** True for null or a zero-length string. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Search match: true when value holds query, ignoring case. A null value or query never
     * matches.
     */
    public static boolean matches(String value, String query) {
        if (value == null || query == null) {
            return false;
        }
        return value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /** The same search match as matches(value, query), under the name the contact search uses. */
    public static boolean contains(String value, String query) {
        return matches(value, query);
    }

    public static boolean containsKeyword(String value, String keyword) {
        return matches(value, keyword);
    }
}
