/*
 * Builds a SpannableString with case-insensitive highlight spans for a search query and puts it
 * into a TextView. Colors must be set before highlight or highlightWords, because each span takes
 * the color current when it is created. into must come after them, since it shows whatever
 * spannable was built last.
 */
package app.ui2;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightBuilder {

    private int colorPrimary = Color.BLUE;

    private int colorSecondary = Color.BLUE;

    private int colorTertiary = Color.BLUE;

    private int colorQuaternary = Color.BLUE;

    private int colorQuinary = Color.BLUE;

    private int colorSenary = Color.BLUE;

    private boolean primaryEnabled = false;

    private boolean secondaryEnabled = false;

    private boolean tertiaryEnabled = false;

    private boolean quaternaryEnabled = false;

    private boolean quinaryEnabled = false;

    private boolean senaryEnabled = false;

    private int foregroundColor = Color.WHITE;

    private int backgroundColor = Color.BLUE;

    private Spannable spannable;
    private String label = null;
    private TextView textView;

    private String query = null;

    public HighlightBuilder setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
        return this;
    }

    public HighlightBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * The view must be a TextView or the cast throws. When no highlight call has set a query, the
     * view also gets LinkMovementMethod and a transparent highlight color, so links respond to
     * taps without a tinted selection.
     */
    public HighlightBuilder into(View view) {
        this.textView = (TextView) view;
        this.textView.setText(spannable);
        if (query == null) {
            this.textView.setMovementMethod(LinkMovementMethod.getInstance());
            this.textView.setHighlightColor(Color.TRANSPARENT);
        }
        return this;
    }

    /**
     * Non-exact mode: each space-separated word is highlighted as well as the whole phrase.
     */
    public HighlightBuilder highlight(String content, String query) {
        return highlightWords(content, query, false);
    }

    public HighlightBuilder highlightWords(String content, String query, boolean exact) {
        this.query = query;
        spannable = new SpannableString(content);
        // A null query throws here; an empty one leaves the content without spans.
        if (!this.query.isEmpty()) {
            // Pattern.quote makes regex characters literal. (?i) without UNICODE_CASE folds case
            // for ASCII letters only.
            Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(this.query.trim()));
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                spannable.setSpan(new ForegroundColorSpan(foregroundColor), matcher.start(), matcher.start() + matcher.group(0).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new BackgroundColorSpan(backgroundColor), matcher.start(), matcher.start() + matcher.group(0).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!exact) {
                // For content "Red Apple" and query "red apple", the phrase pass marks 0 to 9 and
                // this pass adds 0 to 3 and 4 to 9, so overlapping ranges carry stacked spans.
                for (String word : this.query.split(" ")) {
                    Matcher wordMatcher = Pattern.compile("(?i)" + Pattern.quote(word.trim())).matcher(content);
                    while (wordMatcher.find()) {
                        spannable.setSpan(new ForegroundColorSpan(foregroundColor), wordMatcher.start(), wordMatcher.start() + wordMatcher.group(0).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new BackgroundColorSpan(backgroundColor), wordMatcher.start(), wordMatcher.start() + wordMatcher.group(0).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return this;
    }
}
