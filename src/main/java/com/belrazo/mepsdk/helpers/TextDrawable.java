/*
 * Draws one piece of text centered inside whatever bounds it is given, with a square intrinsic
 * size fixed at construction. The constructor converts the text size and box size to pixels once.
 * draw centers the text horizontally through the paint's CENTER alignment and vertically from the
 * font metrics. Alpha and color filter changes go straight to the single Paint.
 */
package com.belrazo.mepsdk.helpers;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TextDrawable extends Drawable {
    private Paint paint;
    private int width;
    private int height;
    private CharSequence text;

    public TextDrawable(Resources resources, int color, int textSizeSp, float sizeDp, CharSequence text) {
        this.text = text;
        // The text size is in SP and the box size in DP, so the text follows
        // the font-size setting while the box follows only screen density.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint = paint;
        paint.setColor(color);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, resources.getDisplayMetrics()));
        // Truncated to whole pixels and used for both intrinsic width and height; for example, 24
        // dp at density 1.5 gives 36 px.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, resources.getDisplayMetrics());
        this.height = sizePx;
        this.width = sizePx;
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int x = (int) (bounds.left + bounds.width() / 2.0d);
        // The baseline is placed so the ascent-to-descent box is centered. With ascent -30 and
        // descent 8 the offset is -(-22)/2 = 11, so the baseline sits 11 px below the bounds'
        // center.
        int y = (int) (bounds.top + (bounds.height() / 2.0d) - ((this.paint.descent() + this.paint.ascent()) / 2.0f));
        CharSequence charSequence = this.text;
        canvas.drawText(charSequence, 0, charSequence.length(), x, y, this.paint);
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // Reported as translucent because only the glyphs are painted and the rest of the bounds
        // stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
