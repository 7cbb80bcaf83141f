/*
 * Draws its drawable centered in the largest square that fits the canvas, over a white filled
 * circle, and can clip it to that circle. Each draw recomputes size, offsets and radius, re-reads
 * the drawable and renders it into a square bitmap. In circle mode that bitmap is masked with
 * SRC_IN against a circle, so only pixels inside the circle remain. Both bitmap helpers return
 * null on out-of-memory, and drawing is then skipped. The shape attribute is read at construction,
 * and calculateBounds calls the onShapeChanged hook on every pass.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.util.Log;

import app.resources.ColorRes;
import app.resources.StyleableRes;

/**
 * Default class for AvatarView, which provides the circle without border.
 * You can add extra features by extending it.
 *
 */
public class AvatarView extends AppCompatImageView {
    private static final String TAG = AvatarView.class.getSimpleName();

    private int defaultShape;
    private int shape;

    private Paint circlePaint = new Paint();
    private Paint bitmapPaint = new Paint();
    private Drawable drawable;
    private boolean circle;
    private Rect bounds;
    /**
     * Package-visible, and recomputed by calculateBounds on every draw.
     */
    int radius;
    int offsetX;
    int offsetY;
    private int size;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * The ImageView superclass onDraw is not called, so this method alone decides what appears.
     */
    @Override
    public void onDraw(Canvas canvas) {


        calculateBounds(canvas);
        // A zero-size canvas draws nothing and keeps the previously fetched drawable.
        if (size == 0) {
            return;
        }

        Bitmap bitmap;
        if (circle) {
            bitmap = makeCircular(drawableToBitmap(drawable));
        } else {
            bitmap = drawableToBitmap(drawable);
        }

        if (bitmap == null) {
            return;
        }

        canvas.translate(offsetX, offsetY);
        // The white circle sits behind the bitmap, so transparent parts of the drawable show white
        // inside the circle.
        canvas.drawCircle(radius, radius, radius, circlePaint);
        canvas.drawBitmap(bitmap, 0, 0, null);

        setDrawingCacheEnabled(true);
    }

    private Bitmap makeCircular(Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            // A new size-by-size bitmap is made on each call; creating it can throw
            // OutOfMemoryError, which is caught below.
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);
            canvas.drawARGB(0, 0, 0, 0);
            // The circle acts as the mask: drawing the bitmap with SRC_IN afterwards keeps only
            // its pixels where the circle was painted. Example: size 60 gives radius 30, a circle
            // touching all four edges.
            canvas.drawCircle(radius, radius, radius, circlePaint);

            canvas.drawBitmap(bitmap, bounds, bounds, bitmapPaint);
            return output;
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
            return null;
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The drawable is told to fill the whole square before drawing.
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
            return null;
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setDefaults();

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.AvatarView, 0, 0);
            try {
                readAttributes(a);
            } finally {
                // Recycled in finally, so the TypedArray is returned even if reading throws.
                a.recycle();
            }
        } else {
            shape = defaultShape;
        }

        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.WHITE);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(getResources().getColor(ColorRes.avatar_bitmap));
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    private void readAttributes(TypedArray a) {
        shape = a.getInt(StyleableRes.AvatarView_shape, defaultShape);
    }

    private void calculateBounds(Canvas canvas) {
        int availableWidth = canvas.getWidth();
        int availableHeight = canvas.getHeight();

        // Example: a 100 by 60 canvas gives size 60, offsetX 20, offsetY 0 and radius 30, which
        // centers the square horizontally.
        size = Math.min(availableWidth, availableHeight);

        offsetX = (availableWidth - size) / 2;
        offsetY = (availableHeight - size) / 2;

        radius = size / 2;
        bounds = new Rect(0, 0, size, size);

        // Called on every bounds pass, before the drawable is refreshed.
        onShapeChanged();
        if (size != 0) {
            drawable = getDrawable();
        }
    }

    void onShapeChanged() {
        // Hook for subclasses.
    }

    private void setDefaults() {
        // Used when the attribute set is null or has no shape value.
        defaultShape = 33;
    }

    /**
     * @deprecated not supported
     */
    @Deprecated
    public void setBorderColor(int color) {
        Log.w(TAG, "setBorderColor: not supported!");
    }

    public void setCircle(boolean circle) {
        // invalidate makes the next draw use the new mode.
        this.circle = circle;
        invalidate();
    }
}
