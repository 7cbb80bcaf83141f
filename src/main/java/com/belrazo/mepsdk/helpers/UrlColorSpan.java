/*
 * A URLSpan that draws its link without underline, in the theme colour for chat links.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

import app.resources.ColorIds;

import theme.ThemeColors;

public class UrlColorSpan extends URLSpan {
    /**
     * The colour is looked up again through this Context each time the span is drawn.
     */
    private Context context;

    public UrlColorSpan(String url, Context context) {
        super(url);
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ThemeColors.getColor(context, ColorIds.ID_CHAT_LINK, 0));
        ds.setUnderlineText(false);
    }

}
