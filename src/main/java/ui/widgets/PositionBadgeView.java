/*
 * Draws a round numbered badge: a filled accent circle, a white ring over it and the position
 * number drawn with the ring paint. Its size is fixed by the radius and stroke width, whatever the
 * parent offers. accentColor is public and static and is read in the constructor, so changing it
 * affects only badges built afterwards.
 */
package ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import util.DpUtils;

public class PositionBadgeView extends View {

    public static int accentColor = Color.parseColor("#5392FF");

    private int position;
    private int radius;
    private int strokeWidth;

    private Paint fillPaint;
    private Paint ringPaint;

    public PositionBadgeView(Context context, int position) {
        this(context, position, true);
    }

    public PositionBadgeView(Context context, int position, boolean translucent) {
        super(context);
        this.position = position;

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.WHITE);
        if (translucent) {
            // setAlpha comes after setColor because setColor also replaces the alpha; 127 makes
            // the paint about half opaque.
            ringPaint.setAlpha(127);
        }
        ringPaint.setStyle(Paint.Style.STROKE);
        strokeWidth = DpUtils.dpToPx(context, 2);
        ringPaint.setStrokeWidth(strokeWidth);
        // The ring paint also draws the label, hence its text size.
        ringPaint.setTextSize(DpUtils.spToPx(context, 17));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(PositionBadgeView.accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        if (translucent) {
            fillPaint.setAlpha(127);
        }
        fillPaint.setStrokeWidth(0);

        // 40 dp across, so the radius is 20 dp: at density 2 that is 40 px, with a 4 px stroke.
        radius = DpUtils.dpToPx(context, 40) / 2;
    }

    @Override
    public CharSequence getContentDescription() {
        return String.format("Position%d", position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The center is offset by the stroke width so the half of the stroke lying outside the
        // radius stays inside the view: 40 + 4 gives 44 in an 88 px square.
        final int cx = radius + strokeWidth;
        final int cy = radius + strokeWidth;

        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // Position 0 draws no number.
        if (position != 0) {
            final int labelLeft = cx - (int) (ringPaint.measureText(String.valueOf(position)) / 2);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centers the glyphs on cy.
            final int labelTop = (int) (cy - (ringPaint.descent() + ringPaint.ascent()) / 2);
            canvas.drawText(String.valueOf(position), labelLeft, labelTop, ringPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = radius * 2 + strokeWidth * 2;
        setMeasuredDimension(w, w);
    }

}
