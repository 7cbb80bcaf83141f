/*
 * A URLSpan that paints link text in app-defined colours instead of the default link style. It
 * picks a dark or light palette and can add a highlight background. setHighlighted only stores a
 * flag, and the change shows the next time the span's draw state is updated.
 */
package com.belrazo.mepsdk.helpers;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import app.ApplicationDelegate;
import app.resources.ColorRes;

import com.belrazo.binder.ui.util.AndroidUtils;

public class ThemedUrlSpan extends URLSpan {
    private boolean highlighted;

    public ThemedUrlSpan(String url) {
        super(url);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Dark colours apply only when dark mode is on and the device runs Android 10 (Q) or
        // later. Every other case falls back to the light colours.
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When the span is not highlighted, bgColor is left as the paint already had it.
            if (highlighted) {
                tp.bgColor = ApplicationDelegate.getColor(ColorRes.highlightBgDark);
            }
            tp.setColor(ApplicationDelegate.getColor(ColorRes.textColorDark));
        } else {
            if (highlighted) {
                tp.bgColor = ApplicationDelegate.getColor(ColorRes.highlightBg);
            }
            tp.setColor(ApplicationDelegate.getColor(ColorRes.textColor));
        }
        // The underline is removed in both branches.
        tp.setUnderlineText(false);
    }
}
