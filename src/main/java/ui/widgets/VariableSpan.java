/*
 * Replaces whatever characters the span covers with a fixed label. Layout reserves the pill's
 * width, and drawing paints the pill from x on the line top, then the label inset by the padding
 * on the baseline.
 */
package ui.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Shows a template variable that has no value yet as its label in a rounded pill, in place of
 * the ${name} text it covers.
 */
public class VariableSpan extends ReplacementSpan {
    private final int textColor;
    private final int backgroundColor;
    private final int padding;
    private final int cornerRadius;
    private final float maxWidth;
    private final float maxHeight;
    private final String label;

    public VariableSpan(int textColor, int backgroundColor, int padding, int cornerRadius,
                        float maxWidth, float maxHeight, String label) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.cornerRadius = cornerRadius;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.label = label;
    }

    /**
     * Takes the label width plus padding on both sides, capped by maxWidth when that is positive.
     * For example, a 60 px label with padding 8 gives 76, or 70 under maxWidth 70.
     */
    private float pillWidth(Paint paint) {
        float width = paint.measureText(label) + 2 * padding;
        return maxWidth > 0 ? Math.min(width, maxWidth) : width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // getSize and draw both go through pillWidth, so the reserved space matches the drawn
        // pill. fm is left unchanged.
        return Math.round(pillWidth(paint));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float height = bottom - top;
        if (maxHeight > 0) {
            height = Math.min(height, maxHeight);
        }
        // Saves the shared paint's colour so the text after this span keeps its own colour.
        int color = paint.getColor();
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(x, top, x + pillWidth(paint), top + height), cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(label, x + padding, y, paint);
        paint.setColor(color);
    }
}
