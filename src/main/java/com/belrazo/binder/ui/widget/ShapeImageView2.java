/*
 * Displays an image view's drawable cut to a shape that subclasses define, with a stroked border
 * on top. Subclasses fill maskPath and borderPath in buildMaskPath and buildBorderPath, which
 * onLayout calls when the view's bounds change. onDraw then draws the masked drawable, followed by
 * the border. The constructor reads the attributes before creating the paints, so the border paint
 * starts with the configured stroke width.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.StyleableRes;

public abstract class ShapeImageView2 extends AppCompatImageView {
    /**
     * DST_IN keeps the pixels already drawn only where the mask has alpha, scaled by that alpha.
     */
    private static final PorterDuffXfermode DST_IN_XFERMODE =
            new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    /**
     * Both paths start empty and stay empty until the first layout in which changed is true.
     */
    protected Path borderPath;
    protected Path maskPath;
    protected float borderWidth;
    protected int borderColor;
    private Paint bitmapPaint;
    private Paint borderPaint;

    public ShapeImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        initPaints();
    }

    private void initPaints() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        bitmapPaint = new Paint(1);
        maskPath = new Path();
        borderPath = new Path();
        borderPaint = new Paint(1);
        // borderWidth is copied into the paint once, here; later changes to the field do not reach
        // it.
        borderPaint.setStrokeWidth(borderWidth);
    }

    private void drawBorder(Canvas canvas) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        canvas.drawPath(borderPath, borderPaint);
    }

    // Draws the drawable clipped to the mask path.
    private void drawMaskedBitmap(Canvas canvas) {
        // Skipped in edit mode. Every drawable, colour drawables included, is rasterised at the
        // view size and stretched to fill it. Any exception is printed and leaves only the border.
        Drawable drawable = getDrawable();
        if (!isInEditMode() && drawable != null) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
                drawable.draw(bitmapCanvas);
                Bitmap roundBitmap = getRoundBitmap();
                bitmapPaint.reset();
                bitmapPaint.setFilterBitmap(false);
                // The mask is composited onto the drawable's own bitmap, not onto the view canvas,
                // so areas outside the mask become transparent before the result is drawn.
                bitmapPaint.setXfermode(DST_IN_XFERMODE);
                bitmapCanvas.drawBitmap(roundBitmap, 0, 0, bitmapPaint);
                // With the xfermode cleared, the final draw onto the view canvas is a normal
                // source-over blend.
                bitmapPaint.setXfermode(null);
                canvas.drawBitmap(bitmap, 0.0f, 0.0f, bitmapPaint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is protected and called from the constructor, so an override runs before the subclass's
     * own field initialisers.
     */
    protected void readAttributes(AttributeSet attrs) {
        // With no attributes, borderWidth stays 0 and borderColor stays 0 (transparent), so no
        // border is visible.
        if (attrs != null) {
            TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs, StyleableRes.ShapeImageView2);
            borderWidth = typedArray.getDimension(StyleableRes.ShapeImageView2_borderWidth, 0.0f);
            borderColor = typedArray.getColor(StyleableRes.ShapeImageView2_borderColor, Color.TRANSPARENT);
            typedArray.recycle();
        }
    }

    protected abstract void buildMaskPath();

    protected abstract void buildBorderPath();

    /**
     * Builds a fresh bitmap the size of the view on each call, opaque white inside maskPath and
     * transparent elsewhere. Only its alpha matters to the DST_IN step.
     */
    protected Bitmap getRoundBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(1);
        paint.setColor(Color.WHITE);
        canvas.drawPath(maskPath, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the output is only the masked drawable and the border.
        // The border is drawn second, so it sits on top.
        drawMaskedBitmap(canvas);
        drawBorder(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The paths are rebuilt only when the bounds change; a layout pass with the same bounds
        // keeps the previous shapes.
        if (changed) {
            buildMaskPath();
            buildBorderPath();
        }
    }
}
