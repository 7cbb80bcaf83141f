package com.belrazo.mepsdk.text;

/**
 * Tidies a URL found in message text: punctuation that ends the sentence around the link is not
 * part of it, so trailing dots, commas, quotes and closing brackets without a matching opening one
 * are dropped.
 */
public final class UrlCleaner {
    private static final String TRAILING = ".,;:!?'\"";

    private UrlCleaner() {
    }

    public static String clean(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        while (end > 0) {
            char c = url.charAt(end - 1);
            if (TRAILING.indexOf(c) >= 0) {
                end--;
            } else if ((c == ')' || c == ']' || c == '}') && !hasOpening(url, end - 1, c)) {
                end--;
            } else {
                break;
            }
        }
        return url.substring(0, end);
    }

    /** Whether the bracket closing at index has a matching opening bracket before it. */
    private static boolean hasOpening(String url, int index, char closing) {
        char opening = closing == ')' ? '(' : closing == ']' ? '[' : '{';
        int depth = 0;
        for (int i = 0; i < index; i++) {
            char c = url.charAt(i);
            if (c == opening) {
                depth++;
            } else if (c == closing && depth > 0) {
                depth--;
            }
        }
        return depth > 0;
    }
}
