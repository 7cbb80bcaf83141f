package ui;

import android.text.style.ClickableSpan;

/**
 * A tap on a text span: the span that was tapped.
 */
public final class ClickEvent {

    private final ClickableSpan span;

    public ClickEvent(ClickableSpan span) {
        this.span = span;
    }

    public ClickableSpan getSpan() {
        return span;
    }
}
