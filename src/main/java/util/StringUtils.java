/*
 * Static helpers for XML text: escape swaps each of &, <, >, double quote and apostrophe for its
 * entity and copies every other char unchanged; escapeXml returns the same result.
 */
package util;

/**
 * String helpers for building XML (SVG) text.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Escapes the five XML special characters; null gives "". */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        // Sized to the input, which is enough when no character needs escaping; the builder grows
        // when an entity is added.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example, a<b"c becomes a&lt;b&quot;c.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeXml(String s) {
        return escape(s);
    }
}
