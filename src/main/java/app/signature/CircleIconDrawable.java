/*
 * Paints a round badge sized to the canvas: a white disc, a colored disc set inside it, then a
 * bitmap icon centered over both. Colors are fixed at construction, and alpha and color filters
 * are ignored.
 */
package app.signature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import app.ApplicationDelegate;

/**
 * Drawable with a white ring around a filled circle and a centered icon
 */
public class CircleIconDrawable extends Drawable {

    private int iconResId;
    private Paint ringPaint = new Paint(); // paint for rings
    private Paint fillPaint;
    private int radius;

    public CircleIconDrawable(int inColor, int iconId) {
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(inColor);
        this.iconResId = iconId;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public void draw(Canvas canvas) {
        // The shorter side sets the size, so a 100 by 60 canvas gives radius 30 and a circle
        // centered at (30, 30) at the top-left.
        radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(radius, radius, radius, ringPaint); // filled circle
        // Insetting by 4 leaves the white disc showing as a 4-pixel ring.
        canvas.drawCircle(radius, radius, radius - 4, fillPaint); // filled circle
        // The icon is decoded on every draw through the app-wide context.
        Bitmap b = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), iconResId);
        // draw the icon centered
        canvas.drawBitmap(b, radius - b.getWidth() / 2.0f, radius - b.getHeight() / 2.0f, new Paint());
    }
}
