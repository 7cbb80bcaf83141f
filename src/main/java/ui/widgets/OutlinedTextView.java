/*
 * Draws its text twice, first as an outline in the stroke color and then filled on top, so the
 * fill covers the inner half of the stroke.
 */
package ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class OutlinedTextView extends TextView {

    private Integer fillColor;
    private Integer strokeColor;
    private float strokeWidth;

    public OutlinedTextView(Context context, Integer fillColor, float textSize,
            Integer strokeColor, float strokeWidth, Typeface font) {
        super(context);
        // The size arrives in pixels while setTextSize(float) expects sp, so it is divided by
        // scaledDensity: 34 px at scaledDensity 2 becomes 17 sp, which renders back at 34 px.
        float size = textSize / getResources().getDisplayMetrics().scaledDensity;
        this.setTextSize(size);
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.setTypeface(font);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();

        // Integer.MIN_VALUE counts as no color, as do null and a width of zero or less; in those
        // cases only the fill is drawn.
        if (strokeColor != null
                && strokeColor.intValue() != Integer.MIN_VALUE
                && strokeWidth > 0) {
            setTextColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        if (fillColor == null) {
            fillColor = Color.BLACK;
        }
        setTextColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        // The Paint belongs to the view, so the stroke settings must be undone or they would
        // outline the fill pass and later draws.
        paint.setStrokeWidth(0f);
        super.onDraw(canvas);
    }
}
