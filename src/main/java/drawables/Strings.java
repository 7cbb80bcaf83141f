/*
 * Draws a bitmap through a BitmapShader so that filling any shape paints the placed image. The
 * constructor sets up the fill and border paints. Each bounds change runs updateShaderMatrix,
 * which works out borderRect (the bounds inset by half the border), drawableRect (the area the
 * image covers) and the shader matrix. draw fills drawableRect with the image and strokes
 * borderRect, as an oval or a rounded rectangle. fromDrawable turns other drawables into this one.
 * Changing the border width or scale type recomputes the matrix, and a state change recolours the
 * border.
 */
package drawables;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

/**
 * The rounded drawable that RoundedImageView wraps its image and background in: draws a bitmap
 * clipped to a rounded rectangle (or an oval), placed by the scale type, with a border drawn in
 * the colour that the border colour list gives for the drawable's state.
 */
public class Strings extends Drawable {

    private final Bitmap bitmap;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private final BitmapShader bitmapShader;
    private final Matrix shaderMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private final RectF drawableRect = new RectF();
    private final RectF borderRect = new RectF();

    private float cornerRadius;
    private float borderWidth;
    private ColorStateList borderColors;
    private boolean oval;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public Strings(Bitmap bitmap, float cornerRadius, float borderWidth, ColorStateList borderColors, boolean oval) {
        this.bitmap = bitmap;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        this.bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bitmapPaint.setStyle(Paint.Style.FILL);
        this.bitmapPaint.setShader(bitmapShader);
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
        // A null colour list falls back to plain black, so borderColors is never null in the other
        // methods.
        this.borderColors = borderColors != null ? borderColors : ColorStateList.valueOf(Color.BLACK);
        this.oval = oval;
        // The border starts in the colour for the drawable's current state.
        borderPaint.setColor(this.borderColors.getColorForState(getState(), this.borderColors.getDefaultColor()));
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * Wraps a drawable: one already rounded is returned as it is, each layer of a LayerDrawable is
     * wrapped in place, any other drawable with a size is drawn into a bitmap and wrapped; a drawable
     * without a size (a plain colour, say) is returned unwrapped.
     */
    public static Drawable fromDrawable(Drawable drawable, float cornerRadius, float borderWidth, ColorStateList borderColors, boolean oval) {
        // Null passes through, and a drawable that is already rounded is not wrapped a second
        // time.
        if (drawable == null || drawable instanceof Strings) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                Drawable layer = layers.getDrawable(i);
                // Each layer is wrapped by recursion and put back into the same LayerDrawable, so
                // the caller gets the original object with rounded layers.
                layers.setDrawableByLayerId(layers.getId(i), fromDrawable(layer, cornerRadius, borderWidth, borderColors, oval));
            }
            return layers;
        }
        Bitmap bm = drawableToBitmap(drawable);
        // Null here means the drawable has no size to rasterise at, so it is returned unchanged.
        if (bm == null) {
            return drawable;
        }
        return new Strings(bm, cornerRadius, borderWidth, borderColors, oval);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is used directly rather than drawn into a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A size of zero or less (for example -1 from a colour drawable) cannot back a bitmap.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The drawable is stretched to the full bitmap, which has its intrinsic size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bm;
    }

    @Override
    public boolean isStateful() {
        // Only a stateful colour list makes state changes reach onStateChange.
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = borderColors.getColorForState(state, borderColors.getDefaultColor());
        // Returning true only when the colour really changed tells Drawable to redraw. An
        // unchanged colour falls through to the default.
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return super.onStateChange(state);
    }

    @Override
    protected void onBoundsChange(Rect b) {
        super.onBoundsChange(b);
        // The integer bounds are copied into a float rect for the matrix maths.
        bounds.set(b);
        updateShaderMatrix();
    }

    /** Places the bitmap in the bounds (inset by half the border) as the scale type says. */
    private void updateShaderMatrix() {
        float half = borderWidth / 2f;
        borderRect.set(bounds);
        // The stroke is centred on its path. Insetting by half its width keeps it inside the
        // bounds: width 4 and bounds 0..108 give borderRect 2..106.
        borderRect.inset(half, half);
        shaderMatrix.reset();
        float bw = bitmapWidth;
        float bh = bitmapHeight;
        float vw = borderRect.width();
        float vh = borderRect.height();
        switch (scaleType) {
            case CENTER:
                // No scaling; the image is centred and rounded to whole pixels. A 50 px bitmap in
                // a 100 px view is moved by (int)(25 + 0.5) = 25.
                shaderMatrix.setTranslate((int) ((vw - bw) * 0.5f + 0.5f), (int) ((vh - bh) * 0.5f + 0.5f));
                drawableRect.set(0, 0, vw, vh);
                break;
            case CENTER_CROP: {
                float scale;
                float dx = 0;
                float dy = 0;
                // This compares aspect ratios without dividing. A wider image is scaled to the
                // view height and cropped at the sides. For a 50x25 bitmap in 100x100, the scale
                // is 4, the width becomes 200, and dx is -50.
                if (bw * vh > vw * bh) {
                    scale = vh / bh;
                    dx = (vw - bw * scale) * 0.5f;
                } else {
                    scale = vw / bw;
                    dy = (vh - bh * scale) * 0.5f;
                }
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                drawableRect.set(0, 0, vw, vh);
                break;
            }
            case CENTER_INSIDE: {
                // The image is only ever shrunk. A 400x200 bitmap in 100x100 gets the scale
                // min(0.25, 0.5) = 0.25 and becomes 100x50, with dx 0 and dy 25.
                float scale = (bw <= vw && bh <= vh) ? 1.0f : Math.min(vw / bw, vh / bh);
                float dx = (int) ((vw - bw * scale) * 0.5f + 0.5f);
                float dy = (int) ((vh - bh * scale) * 0.5f + 0.5f);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);
                // drawableRect covers only the image, so the letterbox bands stay unpainted.
                drawableRect.set(dx, dy, dx + bw * scale, dy + bh * scale);
                break;
            }
            case FIT_XY:
                // The two axes scale independently, so the image fills the view even if that
                // distorts it.
                shaderMatrix.setScale(vw / bw, vh / bh);
                drawableRect.set(0, 0, vw, vh);
                break;
            default: {
                // Every other scale type, MATRIX included, maps to CENTER unless it is FIT_START
                // or FIT_END.
                Matrix.ScaleToFit fit = scaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                        : scaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
                RectF src = new RectF(0, 0, bw, bh);
                shaderMatrix.setRectToRect(src, new RectF(0, 0, vw, vh), fit);
                // The fill area is wherever the fit placed the bitmap's rectangle.
                shaderMatrix.mapRect(drawableRect, src);
                break;
            }
        }
        // Everything above is worked out relative to the view's corner. This shifts it to
        // borderRect's corner inside the bounds.
        shaderMatrix.postTranslate(borderRect.left, borderRect.top);
        drawableRect.offset(borderRect.left, borderRect.top);
        if (scaleType == ScaleType.CENTER || scaleType == ScaleType.CENTER_CROP) {
            drawableRect.intersect(borderRect);
        }
        // CLAMP tiling repeats edge pixels wherever the shape runs past the placed bitmap.
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // An oval ignores cornerRadius.
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            // The border is stroked only when its width is positive.
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter change only the image paint, so the border keeps its full
        // colour.
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's own, which views use to measure the drawable.
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float radius) {
        // The radius is read only in draw, so a redraw is enough and the matrix stays as it is.
        cornerRadius = radius;
        invalidateSelf();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(borderWidth);
        // The width sets borderRect's inset, so the image placement has to be recomputed.
        updateShaderMatrix();
        invalidateSelf();
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    public void setBorderColors(ColorStateList colors) {
        // Null falls back to black, the same as in the constructor. The new colour is picked for
        // the current state.
        borderColors = colors != null ? colors : ColorStateList.valueOf(Color.BLACK);
        borderPaint.setColor(borderColors.getColorForState(getState(), borderColors.getDefaultColor()));
        invalidateSelf();
    }

    public boolean isOval() {
        return oval;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            // Null means the default, FIT_CENTER.
            scaleType = ScaleType.FIT_CENTER;
        }
        // Setting the same type again skips the recompute and the redraw.
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
            invalidateSelf();
        }
    }
}
