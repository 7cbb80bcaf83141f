/*
 * Shrinks its text size so a single line of text fits the view width. On each draw, a change of
 * text first restores the size read at construction. The size is then lowered one pixel at a time
 * until the measured text bounds fit within the padded width less ten pixels, or the size reaches
 * 15 pixels.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AdaptionSizeTextView extends androidx.appcompat.widget.AppCompatTextView {
    private CharSequence lastText;
    private float textSize;
    private float originalTextSize;
    private Paint paint;

    public AdaptionSizeTextView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        saveOriginalTextSize();
    }

    private void saveOriginalTextSize() {
        this.originalTextSize = super.getTextSize();
    }

    private void adjustTextSize(String text, int viewWidth) {
        // Skips when there is no text or the view has no width yet.
        if (text == null || viewWidth <= 0)
            return;
        paint = new Paint();
        paint.set(super.getPaint());

        // Measured against the view's own width, not the viewWidth argument, which serves only the
        // guard above.
        int availableWidth = super.getWidth() - super.getPaddingLeft() - super.getPaddingRight();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();

        textSize = super.getTextSize();
        // Example: available width 200 and text 230 wide at 40px; the loop steps through 39, 38
        // and so on until the bounds are 190 or less, and it stops at 15 even if the text is still
        // too wide.
        while (textWidth > availableWidth - 10 && textSize > 15) {
            textSize -= 1;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
        }

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Comparing with lastText means the size is reset only for new text; unchanged text keeps
        // shrinking from the current size.
        if (!TextUtils.equals(lastText, getText())) {
            lastText = getText();
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
        }
        adjustTextSize(lastText.toString(), super.getWidth());
    }
}
