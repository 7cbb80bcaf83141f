package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable run of text (such as "3 more" after a list of names) drawn in the given colour
 * without an underline; a click is passed on with the view and this span.
 */
public class MentionSpan extends ClickableSpan {

    public interface OnClickListener {
        void onClick(View view, MentionSpan span);
    }

    private final int color;
    private final OnClickListener listener;

    public MentionSpan(int color, OnClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(color);
        textPaint.setUnderlineText(false);
    }
}
