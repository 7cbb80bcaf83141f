/*
 * A View that draws a circular milestone. In most statuses it draws a full background arc over
 * sweepAngle and a gradient progress arc over currentSweep. DONE draws a bitmap into the arc
 * bounds, and CANCEL draws nothing. onMeasure makes the view square, computes the inset arc bounds
 * and rebuilds the gradient when the size changes. setStatus switches between the not-started
 * colors and the normal colors, and setProgress turns progress into sweep degrees. onDraw switches
 * on status, so setStatus must be called before the first draw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.graphics.ColorUtils;

import theme.ThemeColors;

import app.res.ResourceIdsMain;
import app.resources.StyleableRes;
import app.resources.ColorIds;

import com.belrazo.binder.ui.util.UiUtils;

public class MilestoneProgressView extends View {
    private Paint backgroundPaint;
    private int bgColor;
    private ProgressAnimation progressAnimation;
    private RectF arcBounds;
    private Paint progressPaint;
    private Bitmap doneBitmap;
    private Paint donePaint;
    private int startColor;
    private int endColor;
    /**
     * Both bg gradient colors are set to the same not-started color, so the NOT_STARTED gradient
     * is a flat color.
     */
    private int startBgColor;
    private int endBgColor;
    private float startAngle;
    private float sweepAngle;
    private float progress;
    private float maxProgress;
    private float strokeWidth;
    private int defaultSize;
    private float currentSweep;
    /**
     * Stays 0 until the first measure, so a gradient built earlier spans no height.
     */
    private int size;
    private Status status;
    private int disabledColor;

    public enum Status {
        PROGRESS,
        DONE,
        CANCEL,
        DISABLE,
        NOT_STARTED
    }

    public MilestoneProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.donePaint = new Paint();
        initAttributes(context, attributeSet);
    }

    private void initPaints() {
        Paint paint = new Paint();
        this.progressPaint = paint;
        Paint.Style style = Paint.Style.STROKE;
        paint.setStyle(style);
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStrokeWidth(this.strokeWidth);
        Paint.Cap cap = Paint.Cap.ROUND;
        this.progressPaint.setStrokeCap(cap);
        applyGradient(this.startColor, this.endColor);
        Paint paint2 = new Paint();
        this.backgroundPaint = paint2;
        paint2.setStyle(style);
        this.backgroundPaint.setColor(this.bgColor);
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStrokeWidth(this.strokeWidth);
        this.backgroundPaint.setStrokeCap(cap);
    }

    private void applyGradient(int i, int i2) {
        // The gradient runs top to bottom over size. size is 0 until onMeasure, which rebuilds a
        // gradient built earlier whenever the size changes.
        LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, (float) this.size, new int[]{i, i2}, (float[]) null, Shader.TileMode.CLAMP);
        this.progressPaint.setShader(linearGradient);
        postInvalidate();
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, StyleableRes.MilestoneProgressView);
        int progressColor = ThemeColors.resolveColor(this, ColorIds.milestone_progress_color);
        this.startColor = obtainStyledAttributes.getColor(StyleableRes.MilestoneProgressView_startColor, progressColor);
        this.endColor = obtainStyledAttributes.getColor(StyleableRes.MilestoneProgressView_endColor, progressColor);
        int notStartedColor = ThemeColors.resolveColor(this, ColorIds.milestone_not_started_color);
        this.endBgColor = notStartedColor;
        this.startBgColor = notStartedColor;
        // By default the background ring is the progress color at alpha 26 out of 255.
        this.bgColor = obtainStyledAttributes.getColor(StyleableRes.MilestoneProgressView_bgColor, ColorUtils.setAlphaComponent(progressColor, 26));
        this.disabledColor = ThemeColors.resolveColor(this, ColorIds.milestone_disabled_color);
        this.startAngle = obtainStyledAttributes.getFloat(StyleableRes.MilestoneProgressView_startAngle, -90.0f);
        this.sweepAngle = obtainStyledAttributes.getFloat(StyleableRes.MilestoneProgressView_sweepAngle, 360.0f);
        // The stroke defaults to 8 dp, and defaultSize below is 60 dp.
        this.strokeWidth = obtainStyledAttributes.getDimension(StyleableRes.MilestoneProgressView_strokeWidth, (float) UiUtils.dpToPx(context, 8.0f));
        obtainStyledAttributes.recycle();
        this.progress = 0.0f;
        this.maxProgress = 100.0f;
        this.defaultSize = UiUtils.dpToPx(context, 60.0f);
        this.arcBounds = new RectF();
        this.progressAnimation = new ProgressAnimation();
        this.doneBitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.milestone_done);
        initPaints();
    }

    private class ProgressAnimation extends Animation {
        public ProgressAnimation() {
        }

        @Override // android.view.animation.Animation
        protected void applyTransformation(float f, Transformation transformation) {
            super.applyTransformation(f, transformation);
            // f runs from 0 to 1. With a 360 sweep, 25/100 progress and f 0.5, the sweep is 45
            // degrees.
            MilestoneProgressView.this.currentSweep = (MilestoneProgressView.this.sweepAngle * f * MilestoneProgressView.this.progress) / MilestoneProgressView.this.maxProgress;
            MilestoneProgressView.this.postInvalidate();
        }
    }

    private void setBgColor(int i) {
        this.backgroundPaint.setColor(i);
        postInvalidate();
    }

    public void setProgress(float f, float f2) {
        this.progress = f;
        this.maxProgress = f2;
        // Zero or negative progress keeps a 1-degree arc, so a round-capped mark is still drawn at
        // the start angle.
        if (f <= 0.0f) {
            this.currentSweep = 1.0f;
        } else {
            // With a 360 sweep, 30 of 120 gives 90 degrees.
            this.currentSweep = (this.sweepAngle * f) / f2;
        }
        postInvalidate();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (this.status) {
            case DONE:
                canvas.save();
                canvas.drawBitmap(this.doneBitmap, null, this.arcBounds, this.donePaint);
                canvas.restore();
                break;
            case CANCEL:
                break;
            default:
                // The background is drawn first so that the progress arc paints over it.
                canvas.drawArc(this.arcBounds, this.startAngle, this.sweepAngle, false, this.backgroundPaint);
                canvas.drawArc(this.arcBounds, this.startAngle, this.currentSweep, false, this.progressPaint);
                break;
        }
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Any mode other than EXACTLY, including an AT_MOST limit, falls back to the 60 dp
        // default.
        int width = widthMode != View.MeasureSpec.EXACTLY ? this.defaultSize : widthSize;
        if (heightMode != View.MeasureSpec.EXACTLY) {
            heightSize = this.defaultSize;
        }
        // An exact 100x80 becomes 80x80.
        int min = Math.min(width, heightSize);
        boolean sizeChanged = min != this.size;
        this.size = min;
        if (sizeChanged) {
            boolean notStarted = this.status == Status.NOT_STARTED;
            applyGradient(notStarted ? this.startBgColor : this.startColor, notStarted ? this.endBgColor : this.endColor);
        }
        setMeasuredDimension(min, min);
        float f = (float) min;
        // Bounds are updated only when the side is at least twice the stroke, otherwise the
        // previous bounds are kept. An 8 px stroke in 80 px gives 4..76.
        if (f >= this.strokeWidth * 2.0f) {
            RectF rectF = this.arcBounds;
            // Inset by half the stroke so the arc stays inside the view.
            float halfStroke = this.strokeWidth / 2.0f;
            float far = f - halfStroke;
            rectF.set(halfStroke, halfStroke, far, far);
        }
    }

    public void setStartAngle(float f) {
        this.startAngle = f;
        postInvalidate();
    }

    /**
     * NOT_STARTED uses the disabled background color and the flat not-started gradient, and every
     * other status restores the normal colors. The gradient uses the current size.
     */
    public void setStatus(Status newStatus) {
        this.status = newStatus;
        switch (newStatus) {
            case NOT_STARTED:
                setBgColor(this.disabledColor);
                applyGradient(this.startBgColor, this.endBgColor);
                break;
            default:
                setBgColor(this.bgColor);
                applyGradient(this.startColor, this.endColor);
                break;
        }
    }
}
