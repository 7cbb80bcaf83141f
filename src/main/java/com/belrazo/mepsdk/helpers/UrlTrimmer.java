/*
 * Shortens link text found by LinkifyUtil. trimLinkText cuts at a ".." or an ellipsis.
 * removeUnbalancedParentheses then strips a trailing period and closing parentheses that lack an
 * opening partner, recursing after each removal.
 */
package com.belrazo.mepsdk.helpers;

public class UrlTrimmer {
    public static String trimLinkText(String link) {
        int index = link.indexOf("..");
        final String t1 = index > 0 ? link.substring(0, index) : link;

        index = link.indexOf("\u2026");
        // The ellipsis cut is taken from the original link and overrides any ".." cut; a marker at
        // index 0 is ignored.
        final String t2 = index > 0 ? link.substring(0, index) : t1;
        return removeUnbalancedParentheses(t2);
    }

    private static String removeUnbalancedParentheses(String url) {
        // remove trailing period if any
        if (url.endsWith(".")) {
            url = url.substring(0, url.length() - 1);
        }

        if (url.endsWith(")")) {
            final char[] chars = url.toCharArray();
            boolean allOfLastParenthesesSets = true;
            int countOpen = 0;
            int countClose = 0;
            int removableClosedCount = 0;
            for (int i = chars.length - 1; i >= 0; i--) {
                final char c = chars[i];

                if (c == ')') {
                    countClose++;
                    if (allOfLastParenthesesSets) {
                        removableClosedCount++;
                    }
                } else {
                    allOfLastParenthesesSets = false;
                }

                if (c == '(') {
                    countOpen++;
                }
            }
            final int netClosed = countClose - countOpen;
            if (netClosed > 0) {
                // Removes at most the trailing run of ')'. "a.com/x(y))" has 2 closes, 1 open and
                // a trailing run of 2, so one ')' goes, and the recursive call finds "a.com/x(y)"
                // balanced.
                int removedCharsCount = Math.min(netClosed, removableClosedCount);
                url = url.substring(0, url.length() - removedCharsCount);
                url = removeUnbalancedParentheses(url);
            }
        }
        return url;
    }
}
