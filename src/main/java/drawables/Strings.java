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
import android.widget.ImageView;

/**
 * A drawable that shows a bitmap with rounded corners (or as an oval) and an optional border, for
 * RoundedImageView. fromDrawable wraps what an image view is given: bitmaps directly, layer
 * drawables layer by layer, any other drawable with an intrinsic size through a bitmap it is
 * drawn into; the rest stay as they are.
 */
public class Strings extends Drawable {
    private final Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final RectF drawRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private float cornerRadius;
    private float borderWidth;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private boolean oval;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public Strings(Bitmap bitmap, float radius, float border, ColorStateList borderColors, boolean oval) {
        this.bitmap = bitmap;
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        borderPaint.setStyle(Paint.Style.STROKE);
        setCornerRadius(radius);
        setBorderWidth(border);
        setBorderColors(borderColors);
        setOval(oval);
    }

    public static Drawable fromDrawable(Drawable drawable, float radius, float border, ColorStateList borderColors, boolean oval) {
        if (drawable == null || drawable instanceof Strings) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                layers.setDrawableByLayerId(layers.getId(i), fromDrawable(layers.getDrawable(i), radius, border, borderColors, oval));
            }
            return layers;
        }
        Bitmap bitmap = toBitmap(drawable);
        if (bitmap == null) {
            return drawable;
        }
        return new Strings(bitmap, radius, border, borderColors, oval);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        updateRects();
    }

    public void setBorderColors(ColorStateList colors) {
        borderColors = colors != null ? colors : ColorStateList.valueOf(Color.BLACK);
        borderPaint.setColor(borderColors.getColorForState(getState(), borderColors.getDefaultColor()));
        invalidateSelf();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType != null ? scaleType : ImageView.ScaleType.FIT_CENTER;
        updateRects();
    }

    @Override
    protected void onBoundsChange(Rect b) {
        super.onBoundsChange(b);
        bounds.set(b);
        updateRects();
    }

    private void updateRects() {
        float inset = borderWidth / 2f;
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        shaderMatrix.reset();
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            drawRect.set(bounds);
            float scale = Math.max(bounds.width() / bw, bounds.height() / bh);
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(bounds.left + (bounds.width() - bw * scale) / 2f, bounds.top + (bounds.height() - bh * scale) / 2f);
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            drawRect.set(bounds);
            shaderMatrix.setRectToRect(new RectF(0, 0, bw, bh), drawRect, Matrix.ScaleToFit.FILL);
        } else {
            shaderMatrix.setRectToRect(new RectF(0, 0, bw, bh), bounds, Matrix.ScaleToFit.CENTER);
            drawRect.set(0, 0, bw, bh);
            shaderMatrix.mapRect(drawRect);
        }
        borderRect.set(drawRect);
        borderRect.inset(inset, inset);
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            canvas.drawOval(drawRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }

    @Override
    public boolean isStateful() {
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = borderColors.getColorForState(state, borderColors.getDefaultColor());
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return false;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
