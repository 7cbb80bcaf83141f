/*
 * Sets the span's colour and drops its underline each time the text is drawn. On a tap, it wraps
 * itself in a ClickEvent so the listener can tell which span was tapped.
 */
package uikit;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import ui.ClickEvent;

/**
 * A tappable text span drawn in one colour, without underline, that reports taps to its listener.
 */
public class ClickSpan extends ClickableSpan {

    public interface OnSpanClickListener {
        void onClick(View widget, ClickEvent event);
    }

    private final int color;
    private final OnSpanClickListener listener;

    public ClickSpan(int color, OnSpanClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // With a null listener, taps do nothing.
        if (listener != null) {
            listener.onClick(widget, new ClickEvent(this));
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
