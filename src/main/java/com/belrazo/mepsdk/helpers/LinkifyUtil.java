/*
 * Finds e-mail addresses and web links in a TextView's text and turns them into ThemedUrlSpan
 * links. linkifyTextView tests the text against one case-insensitive pattern. On a hit it passes
 * that pattern through linkifyWithPattern and linkifyViewText to linkifySpannable.
 * linkifySpannable walks every match, trims trailing punctuation from non-mail links with
 * UrlTrimmer, normalizes the scheme with applySchemePrefix and sets the span. The TextView's text
 * is replaced only when at least one span was added.
 */
package com.belrazo.mepsdk.helpers;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belrazo.mepsdk.util2.StringHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifyUtil {

    public static void linkifyTextView(TextView textView) {
        String text = textView.getText().toString();

        Pattern mentionRegExs = Pattern.compile("\\b(?:mailto:)?([\\w.]+@[-a-z\\d]+(?:\\.[-a-z\\d]+){1,2})\\b|\\b((?:((?:ftp|file|https?):\\/\\/)|(www\\.))([-a-z\\d]+(?:\\.[-a-z\\d]*)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/(url|img)\\])", Pattern.CASE_INSENSITIVE);

        Matcher mentionsMatcher = mentionRegExs.matcher(text);


        // The auto-link mask is cleared first so the TextView does not apply its own Linkify rules
        // when setText later installs the new spans.
        if (mentionsMatcher.find()) {
            textView.setAutoLinkMask(0);
            textView.setLinksClickable(true);
            LinkifyUtil.linkifyWithPattern(textView, mentionRegExs, "",
                    (Linkify.MatchFilter) null, (Linkify.TransformFilter) null);
        }
    }

    private static final String applySchemePrefix(String url, String[] schemes, Matcher matcher, Linkify.TransformFilter filter) {
        if (filter != null) {
            url = filter.transformUrl(matcher, url);
        }

        boolean hasMatches = false;
        for (int i = 0; i < schemes.length; i++) {
            if (url.regionMatches(true, 0, schemes[i], 0, schemes[i].length())) {
                hasMatches = true;
                if (!url.regionMatches(false, 0, schemes[i], 0, schemes[i].length())) {
                    url = schemes[i] + url.substring(schemes[i].length());
                }
                break;
            }
        }

        if (!hasMatches && schemes.length > 0) {
            if (url.contains("@")) {
                url = "mailto:" + url;
            } else {
                url = schemes[0] + url;
            }
        }
        return url;
    }

    /**
     * Forwards with null scheme and schemes, so linkifySpannable prefixes links from its own
     * default scheme list.
     */
    public static final void linkifyWithPattern(TextView text, Pattern pattern, String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        linkifyViewText(text, pattern, null, null, matchFilter, transformFilter);
    }


    public static void linkifyViewText(final TextView textView, final Pattern pattern, String scheme, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // SpannableString.valueOf returns the text itself if it is already a SpannableString,
        // otherwise a copy that keeps its spans; the view is only updated when a link was added.
        final SpannableString spannable = SpannableString.valueOf(textView.getText());

        boolean linksAdded = linkifySpannable(textView, spannable, pattern, scheme, schemes, matchFilter, transformFilter);
        if (linksAdded) {
            textView.setText(spannable);
        }
    }

    public static boolean linkifySpannable(TextView textView, Spannable spannable, Pattern pattern, String scheme, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // Becomes true once any match produces a span and is never reset, so the return value
        // means at least one link was set.
        boolean hasMatches = false;
        String[] defaultSchemes = {"http://", "https://", "ftp://", "mailto:"};

        final Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String url = matcher.group(0);
            boolean allowed = true;
            if (matchFilter != null) {
                allowed = matchFilter.acceptMatch(spannable, start, end);
            }

            if (allowed && url != null) {
                // Mail matches keep their full text. Other matches are shortened by UrlTrimmer and
                // skipped when the shortened text no longer matches the whole pattern.
                if (url.startsWith("mailto:") || StringHelper.isEmail(url)) {
                    hasMatches = true;
                } else {
                    String trimmed = UrlTrimmer.trimLinkText(url);
                    if (!pattern.matcher(trimmed).matches()) {
                        url = trimmed;
                        continue;
                    } else {
                        end -= (url.length() - trimmed.length());
                        url = trimmed;
                        hasMatches = true;
                    }
                }
                if (hasMatches) {
                    // The transform filter receives the shared matcher, still positioned on this
                    // match.
                    url = applySchemePrefix(url, defaultSchemes, matcher, transformFilter);

                    ThemedUrlSpan urlSpan = new ThemedUrlSpan(url);
                    spannable.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasMatches;
    }
}
