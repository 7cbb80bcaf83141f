/*
 * Draws a rounded rectangle in the background colour, starting at x on the line top, then the
 * span's own text over it in the text colour on the baseline y.
 */
package ui.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text over a rounded box of the background colour, the box no wider or taller than
 * the field it sits in.
 */
public class StyledSpan extends ReplacementSpan {
    private final int textColor;
    private final int cornerRadius;
    private final float maxWidth;
    private final float maxHeight;
    private final int backgroundColor;

    public StyledSpan(int textColor, int cornerRadius, float maxWidth, float maxHeight, int backgroundColor) {
        this.textColor = textColor;
        this.cornerRadius = cornerRadius;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Reports the uncapped measured width and leaves fm unchanged, so the line height comes
        // from the paint's own metrics.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        // A limit of zero or less means no cap. With text 120 px wide and maxWidth 80, the box is
        // 80 wide while the text is still drawn in full.
        if (maxWidth > 0) {
            width = Math.min(width, maxWidth);
        }
        float height = bottom - top;
        if (maxHeight > 0) {
            height = Math.min(height, maxHeight);
        }
        // The paint is shared with the rest of the line, so its colour is saved here and restored
        // after drawing.
        int color = paint.getColor();
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(x, top, x + width, top + height), cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(color);
    }
}
