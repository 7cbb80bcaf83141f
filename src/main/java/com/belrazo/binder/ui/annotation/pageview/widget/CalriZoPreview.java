package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A page's preview with the numbered marker of one comment on it: the page image (a bitmap, or
 * the image file at a path) is fitted to the view's width, turned by the page's rotation, and the
 * marker is drawn where the comment sits, given in page coordinates.
 */
public class CalriZoPreview extends View {
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private int commentIndex;
    private int pageWidth;
    private int pageHeight;
    private int commentX;
    private int commentY;
    private long rotation;

    public CalriZoPreview(Context context) {
        this(context, null);
    }

    public CalriZoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void showBitmapPreview(Bitmap bitmap, int commentIndex, int pageWidth, int pageHeight,
                                  int x, int y, long rotation) {
        this.bitmap = bitmap;
        this.commentIndex = commentIndex;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.commentX = x;
        this.commentY = y;
        this.rotation = rotation;
        requestLayout();
        invalidate();
    }

    /** As showBitmapPreview, with the page image read from the file at path. */
    public void showPathPreview(String path, int commentIndex, int pageWidth, int pageHeight,
                                int x, int y, long rotation) {
        showBitmapPreview(BitmapFactory.decodeFile(path), commentIndex, pageWidth, pageHeight, x, y, rotation);
    }

    private boolean isTurned() {
        return rotation % 180 != 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int w = isTurned() ? pageHeight : pageWidth;
        int h = isTurned() ? pageWidth : pageHeight;
        int height = w > 0 && h > 0 ? width * h / w : 0;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageWidth <= 0 || pageHeight <= 0) {
            return;
        }
        float scale = (float) getWidth() / (isTurned() ? pageHeight : pageWidth);
        // Page coordinates -> view: turn about the page centre, then fit to the view.
        matrix.reset();
        matrix.postTranslate(-pageWidth / 2f, -pageHeight / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        if (bitmap != null) {
            Matrix bitmapMatrix = new Matrix();
            bitmapMatrix.postScale((float) pageWidth / bitmap.getWidth(), (float) pageHeight / bitmap.getHeight());
            bitmapMatrix.postConcat(matrix);
            canvas.drawBitmap(bitmap, bitmapMatrix, null);
        }
        float[] point = {commentX, commentY};
        matrix.mapPoints(point);
        float radius = textPaint.getTextSize();
        canvas.drawCircle(point[0], point[1], radius, markerPaint);
        canvas.drawText(String.valueOf(commentIndex),
                point[0], point[1] - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
