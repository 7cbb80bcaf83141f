/*
 * Styles a clickable text span as an underline-free link, picks dark or light link colors, and can
 * paint a highlight background behind it; clicking does nothing here.
 */
package com.belrazo.mepsdk.helpers;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.ApplicationDelegate;
import app.resources.ColorRes;

public class HighlightSpan extends ClickableSpan {
    /**
     * This is read in updateDrawState, so a change takes effect the next time the span's draw
     * state is updated. When it is false, the paint's background color is left as it was.
     */
    private boolean highlighted;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public void updateDrawState(TextPaint textPaint) {
        // Dark colors need both dark mode and API 29 (Q) or later; on older versions the light
        // colors are used even in dark mode.
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.highlighted) {
                textPaint.bgColor = ApplicationDelegate.getColor2(ColorRes.link_highlight_dark);
            }
            textPaint.setColor(ApplicationDelegate.getColor2(ColorRes.link_text_dark));
        } else {
            if (this.highlighted) {
                textPaint.bgColor = ApplicationDelegate.getColor2(ColorRes.link_highlight);
            }
            textPaint.setColor(ApplicationDelegate.getColor2(ColorRes.link_text));
        }
        textPaint.setUnderlineText(false);
    }
}
