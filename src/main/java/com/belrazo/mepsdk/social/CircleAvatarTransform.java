/*
 * A Glide bitmap transformation that draws a square avatar whose side is min(outWidth, outHeight).
 * It paints a filled background circle, then an inset circle in the border paint, then either a
 * centred text label or the source image at half its cover-fit size. The constructor sets the
 * paints and label once, and drawAvatar reads them on every transform. updateDiskCacheKey hashes
 * the same label and border colour, so avatars drawn differently are cached under different keys.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.ApplicationDelegate;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import app.resources.ColorIds;
import app.resources.DimenRes;
import theme.ThemeColors;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import app.util2.StringUtils;

public class CircleAvatarTransform extends BitmapTransformation {
    private Paint borderPaint;
    private Context context;
    private Paint textPaint;
    private String label;

    /**
     * The border colour depends on selected: highlight_color when true, border_color otherwise.
     * The label text is always painted in highlight_color. A null label leaves the field null,
     * which drawAvatar treats like an empty one, so it draws the image instead.
     */
    CircleAvatarTransform(boolean selected, String label, Context context) {
        this.context = context;
        Paint paint = new Paint();
        this.borderPaint = paint;
        paint.setDither(true);
        this.borderPaint.setAntiAlias(true);
        Paint paint2 = new Paint();
        this.textPaint = paint2;
        paint2.setColor(ThemeColors.resolveColor(this.context, ColorIds.highlight_color, 0));
        if (label != null) {
            this.label = label;
        }
        if (selected) {
            this.borderPaint.setColor(ThemeColors.resolveColor(this.context, ColorIds.highlight_color, 0));
        } else {
            this.borderPaint.setColor(ThemeColors.resolveColor(this.context, ColorIds.border_color, 0));
        }
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        return drawAvatar(pool, bitmap, outWidth, outHeight);
    }

    public Bitmap drawAvatar(BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        int min = Math.min(outWidth, outHeight);
        float size = (float) min;
        float radius = size / 2.0f;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // This cover-fit factor is the larger ratio, so the image fills the square. Example: a
        // 400x200 source with a 200x100 output gives min 100 and max 0.5, so the scaled size is
        // 200x100, left is -50 and top is 0.
        float max = Math.max(size / ((float) width), size / ((float) height));
        float scaledWidth = ((float) width) * max;
        float scaledHeight = max * ((float) height);
        float left = (size - scaledWidth) / 2.0f;
        float top = (size - scaledHeight) / 2.0f;
        Matrix matrix = new Matrix();
        // The matrix applies half the cover factor, so in that example scaledBitmap is 100x50. The
        // draw offsets below add a quarter of the cover-scaled size, which places it at (0, 25),
        // centred in the 100x100 square.
        matrix.postScale(max * 0.5f, max * 0.5f);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        Bitmap result = pool.get(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // MEASURED_STATE_MASK is 0xFF000000, so the multiply term zeroes every RGB channel and the
        // add term replaces it with avatar_background_color, keeping only the source's alpha.
        paint.setColorFilter(new LightingColorFilter(ViewCompat.MEASURED_STATE_MASK, ThemeColors.resolveColor(this.context, ColorIds.avatar_background_color, 0)));
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(ThemeColors.resolveColor(this.context, ColorIds.avatar_background_color, 0));
        canvas.drawCircle(radius, radius, radius, paint2);
        if (this.borderPaint != null) {
            // borderPaint keeps the default fill style, so this fills a circle inset by
            // avatar_border_width and leaves the background showing as a ring of that width.
            canvas.drawCircle(radius, radius, radius - ((float) ApplicationDelegate.getDimensionPixelSize2(DimenRes.avatar_border_width)), this.borderPaint);
        }
        if (!StringUtils.isNullOrEmpty(this.label)) {
            // The text size is a fixed 50 px, whatever the value of min.
            this.textPaint.setTextSize(50.0f);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetricsInt fontMetricsInt = this.textPaint.getFontMetricsInt();
            Rect rect = new Rect(0, 0, min, min);
            // Baseline that centres the label vertically inside the avatar
            canvas.drawText(this.label, (float) rect.centerX(), (float) (rect.top + (((rect.bottom - rect.top) - fontMetricsInt.bottom) + fontMetricsInt.top) / 2 - fontMetricsInt.top), this.textPaint);
        } else {
            canvas.drawBitmap(scaledBitmap, (int) ((left + ((scaledWidth * 0.5f) / 2.0f)) - 0.0f), (int) ((top + ((scaledHeight * 0.5f) / 2.0f)) - 0.0f), paint);
        }
        return result;
    }

    /**
     * Glide caches the transformed bitmap under this key: the label and the border colour are what
     * change the drawing.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        String key = CircleAvatarTransform.class.getName() + ":" + label + ":" + borderPaint.getColor();
        messageDigest.update(key.getBytes(StandardCharsets.UTF_8));
    }
}
