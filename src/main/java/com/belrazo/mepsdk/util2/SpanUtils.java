/*
 * Decorates SpannableStringBuilder text in place and returns the same builder. One method appends
 * a styled separator label and the other puts the quote icon over a placeholder marker.
 */
package com.belrazo.mepsdk.util2;

import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import app.ApplicationDelegate;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import androidx.appcompat.content.res.AppCompatResources;

public class SpanUtils {
    public static SpannableStringBuilder appendSeparatorSpan(SpannableStringBuilder spanString) {
        // The label is padded as " - label " so that the span below covers the dash and both
        // spaces as well.
        String feedsStr = " - " + ApplicationDelegate.getString(StringRes.separatorLabel) + " ";
        SpannableStringBuilder feedsText = spanString.append(feedsStr);
        ColorStateList colorStateList = AppCompatResources.getColorStateList(ApplicationDelegate.getAppContext(), ColorRes.separatorTextColor);
        // Style 2 is italic, and flag 18 is SPAN_INCLUSIVE_INCLUSIVE. The range runs from the
        // start of the appended text to the end of the builder, so only the new text gets the
        // separator font, size and colour.
        feedsText.setSpan(new TextAppearanceSpan("sans-serif", 2, ApplicationDelegate.getAppContext().getResources().getDimensionPixelSize(DimenRes.separatorTextSize), colorStateList, colorStateList), feedsText.length() - feedsStr.length(), feedsText.length(), 18);
        return feedsText;
    }

    // Replaces the quote tag placeholder with the quote icon.
    public static SpannableStringBuilder setQuoteImageSpan(SpannableStringBuilder ssb) {
        // The placeholder must be present; the span covers its 19 characters starting at its first
        // occurrence, and alignment 0 aligns the icon to the line bottom.
        ssb.setSpan(new ImageSpan(ApplicationDelegate.getAppContext(), ResourceIdsMain.quoteIcon, 0), ssb.toString().indexOf("~!@#_QUOTE_TAG_~!@#"), ssb.toString().indexOf("~!@#_QUOTE_TAG_~!@#") + 19, 18);
        return ssb;
    }
}
