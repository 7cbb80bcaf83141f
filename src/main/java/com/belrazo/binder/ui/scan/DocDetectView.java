/*
 * Draws a detected document outline as a closed four-sided shape, optionally paired with a
 * TextView label. show() turns the corner points into line segments, stores a colour resource id
 * and requests a redraw, while hide() sets both this view and the label to gone.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.resources.ColorRes;

public class DocDetectView extends View {
    /**
     * Display density used by dpToPx; init sets it before the stroke width is computed.
     */
    private float scale;
    private Paint paint;
    private float[] linePoints;
    private int strokeColor;
    private TextView label;

    public DocDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private float dpToPx(float dp) {
        return dp * scale;
    }

    /**
     * Each corner i yields one segment (x_i, y_i, x_next, y_next) in the 16-float layout drawLines
     * expects, and (i + 1) % 4 closes the shape: i = 3 joins corner 3 back to corner 0. A null
     * array clears the outline, and the buffer is reused after its first allocation.
     */
    private void setPoints(Point[] points) {
        if (points == null) {
            linePoints = null;
            return;
        }
        if (linePoints == null) {
            linePoints = new float[16];
        }
        for (int i = 0; i < points.length; ++i) {
            linePoints[i * 4 + 0] = points[i].x;
            linePoints[i * 4 + 1] = points[i].y;
            linePoints[i * 4 + 2] = points[(i + 1) % 4].x;
            linePoints[i * 4 + 3] = points[(i + 1) % 4].y;
        }
    }

    private void init() {
        scale = getResources().getDisplayMetrics().density;
        strokeColor = ColorRes.y;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(3));
    }

    void hide() {
        setVisibility(GONE);
        if (label != null) {
            label.setVisibility(GONE);
        }
    }

    void show(Point[] points, int color, String text) {
        setVisibility(VISIBLE);
        setPoints(points);
        strokeColor = color;
        if (label != null) {
            label.setVisibility(VISIBLE);
            label.setText(text);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (linePoints != null) {
            // strokeColor holds a colour resource id, so it is resolved here on every draw.
            paint.setColor(getResources().getColor(strokeColor));
            canvas.drawLines(linePoints, paint);
        }
    }

    void setTextView(TextView label) {
        this.label = label;
    }
}
