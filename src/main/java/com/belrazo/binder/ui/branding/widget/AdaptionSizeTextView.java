/*
 * Shrinks its own font after every draw until the measured text fits the view. Measuring uses a
 * copy of the view's paint, and only the final size is written back to the view.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AdaptionSizeTextView extends AppCompatTextView {

    private Paint paint;
    private float textSize;

    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shrinks the text size one pixel at a time, down to 15px, until the
     * text fits the view's content width less a 10px margin.
     */
    private void fitTextToWidth(String text, int contentWidth) {
        if (text == null || contentWidth <= 0) {
            return;
        }
        paint = new Paint();
        paint.set(this.getPaint());

        // Taken from the view itself, so contentWidth only gates the early return. For example, a
        // width of 220 with 10px padding on each side gives 200, and the loop runs while the text
        // is wider than 190px.
        int targetWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();

        textSize = this.getTextSize();
        while (textWidth > targetWidth - 10) {
            if (textSize > 15.0f) {
                this.textSize = textSize - 1.0f;
                paint.setTextSize(this.textSize);
                paint.getTextBounds(text, 0, text.length(), bounds);
                textWidth = bounds.width();
            } else {
                break;
            }
        }
        // Runs even when nothing shrank. Decrementing stops once the size is 15px or less, so text
        // that is still too wide keeps that size.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fitTextToWidth(getText().toString(), this.getWidth());
    }

}
