/*
 * Draws a bitmap loaded from a resource on top of whatever the base drawable draws. The bitmap
 * appears only while the last count passed to setCount was positive, and each setCount call asks
 * for a redraw.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import drawable.BadgeBase;

public class BadgeDrawable extends BadgeBase {

    /**
     * Stays false until setCount receives a count above zero.
     */
    private boolean visible = false;
    private Paint paint = new Paint();
    private Bitmap bitmap;

    public BadgeDrawable(Context context, int id) {
        super(context);
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        bitmap = BitmapFactory.decodeResource(context.getResources(), id);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Skips drawing once the bitmap has been recycled, so drawBitmap is never handed a
        // recycled bitmap.
        if (visible && !bitmap.isRecycled()) {
            Rect rect = getBounds();
            // posX is the bounds width, not the right edge. The bitmap's left goes half its width
            // left of that, and its top half its width down: a 100 px wide bound and a 20 px
            // bitmap draw at (90, 10).
            float posX = rect.right - rect.left;
            float posY = bitmap.getWidth() / 2.0F;
            canvas.drawBitmap(bitmap, posX - posY, posY, paint);
        }
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setCount(int count) {
        visible = count > 0;
        invalidateSelf();
    }
}
