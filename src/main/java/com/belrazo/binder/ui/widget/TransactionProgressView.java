/*
 * Draws a circular progress ring: a background arc of sweepAngle degrees and, over it, a gradient
 * arc of progressAngle degrees, both starting at startAngle. When showText is set, the centre
 * shows either a "progress/max" count or, for the DONE and CANCEL statuses, a scaled icon.
 * onMeasure fixes a square size and the arc rectangle. onDraw rebuilds the paints and the text
 * from the current fields on every frame. setProgressNum and ProgressAnimation turn the progress
 * value into progressAngle and post a redraw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.json.JSONObject;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.res.ResourceIdsMain;
import app.resources.StyleableRes;
import com.belrazo.binder.ui.util.UiUtils;
import theme.ThemeColors;

public class TransactionProgressView extends View {
    public enum Status {
        PROGRESS, DONE, CANCEL, DISABLE
    }

    /**
     * This is null until a setStatus overload is called. A null status, PROGRESS and DISABLE all
     * show the text rather than an icon.
     */
    private Status status;
    private Paint bgPaint; // background paint
    private Paint progressPaint; // progress paint
    private Paint textPaint; // text paint

    private RectF arcRect;
    private ProgressAnimation animation;

    private float progressNum; // progress num
    private float maxNum; // max progress num

    private int progressStartColor; // progress start color
    private int progressEndColor; // progress end color
    private int bgColor; // background color

    private float startAngle; // progress start angle
    private float sweepAngle; // background progress angle
    /**
     * This starts at 0 and is set only by setProgressNum or ProgressAnimation.
     */
    private float progressAngle; // progress angle
    private float borderWidth; // border thickness

    private int defaultSize; // default size (used when the size is not exact)
    /**
     * Set in onMeasure and 0 before the first measure. It drives the gradient length, the icon
     * scale and centring.
     */
    private int viewSize; // view size
    private Rect textBounds;
    private String progressText; // progress text
    private boolean showText; // show text

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    /**
     * Returns one uniform scale that fits the bitmap into a target square. The target is normally
     * 60% of viewSize, but the view size minus 32dp when that is smaller. Example: for a 100 px
     * view where 32dp is 64 px, 60 exceeds 36, so a 120x80 bitmap gets min(36/120, 36/80) = 0.3.
     */
    private float getBitmapScale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float maxImageSize = ((float) viewSize) * 0.6f;// max image size
        float innerSize = viewSize - UiUtils.dpToPx(getContext(), 32.0f);
        if (maxImageSize > innerSize || maxImageSize > innerSize) {
            return Math.min(innerSize / ((float) width), innerSize / ((float) height));
        }
        return Math.min(maxImageSize / ((float) width), maxImageSize / ((float) height));
    }

    private void initPaints() {
        if (showText) {
            // Fractions are truncated: progress 42.7 of 100 shows "42/100".
            this.progressText = ((int) progressNum) + "/" + ((int) maxNum);

            this.textPaint = new Paint();
            this.textPaint.setTextSize(UiUtils.dpToPx(getContext(), 14.0f));
            this.textPaint.setColor(getResources().getColor(ColorRes.transactionProgressText));

            // center the text
            this.textPaint.getTextBounds(this.progressText, 0, this.progressText.length(), this.textBounds);
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
        }

        this.progressPaint = new Paint();
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStrokeWidth(this.borderWidth);
        // Round caps extend each end of an arc by half the stroke width.
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // the gradient effect by set shader
        this.progressPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) this.viewSize,
                new int[] { this.progressStartColor, this.progressEndColor }, null, Shader.TileMode.CLAMP));

        this.bgPaint = new Paint();
        this.bgPaint.setStyle(Paint.Style.STROKE);
        this.bgPaint.setColor(bgColor);
        this.bgPaint.setAntiAlias(true);
        this.bgPaint.setStrokeWidth(this.borderWidth);
        this.bgPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initAttrs(Context context, AttributeSet attr) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attr,
                StyleableRes.TransactionProgressView);
        this.progressStartColor = obtainStyledAttributes.getColor(
                StyleableRes.TransactionProgressView_progressStartColor, Color.GREEN);
        this.progressEndColor = obtainStyledAttributes.getColor(
                StyleableRes.TransactionProgressView_progressEndColor, Color.GREEN);
        this.bgColor = obtainStyledAttributes.getColor(StyleableRes.TransactionProgressView_bgColor, Color.GRAY);
        this.startAngle = obtainStyledAttributes.getFloat(StyleableRes.TransactionProgressView_startAngle, -90.0f);
        this.sweepAngle = obtainStyledAttributes.getFloat(StyleableRes.TransactionProgressView_sweepAngle, 360.0f);
        this.borderWidth = obtainStyledAttributes.getDimension(StyleableRes.TransactionProgressView_borderWidth,
                UiUtils.dpToPx(context, 8.0f));
        this.showText = obtainStyledAttributes.getBoolean(StyleableRes.TransactionProgressView_showText, true);
        obtainStyledAttributes.recycle();
        this.progressNum = 0.0f;
        this.maxNum = 100.0f;
        // onMeasure uses defaultSize (60dp) for any dimension whose spec is not EXACTLY.
        this.defaultSize = UiUtils.dpToPx(context, 60.0f);
        this.arcRect = new RectF();
        this.animation = new ProgressAnimation();
        this.textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int baseline;
        Bitmap decodeResource;
        super.onDraw(canvas);
        // Because paints and text are rebuilt here on every draw, colour and angle changes made by
        // the setters appear on the next redraw.
        initPaints();
        // The track is drawn first and the progress arc over it, so the progress colour covers the
        // track.
        canvas.drawArc(this.arcRect, this.startAngle, this.sweepAngle, false, this.bgPaint);
        canvas.drawArc(this.arcRect, this.startAngle, this.progressAngle, false, this.progressPaint);
        if (showText) {
            if (status == Status.DONE || status == Status.CANCEL) {
                decodeResource = null;
                if (status == Status.DONE) {
                    // The icon is decoded again on every draw that shows it.
                    decodeResource = BitmapFactory.decodeResource(getResources(),
                            ResourceIdsMain.transactionDoneIcon);
                } else if (status == Status.CANCEL) {
                    decodeResource = BitmapFactory.decodeResource(getResources(),
                            ResourceIdsMain.transactionCancelIcon);
                }
                if (decodeResource != null) {
                    canvas.save();
                    float scaleX = getBitmapScale(decodeResource);
                    float scaleY = getBitmapScale(decodeResource);
                    float pivot = viewSize / 2.0F;
                    // Scaling about the view centre, while drawing the bitmap centred at its
                    // native size, keeps it centred after scaling. Both scale values come from the
                    // same call, so the aspect ratio is kept.
                    canvas.scale(scaleX, scaleY, pivot, pivot);
                    canvas.drawBitmap(decodeResource, (viewSize / 2) - (decodeResource.getWidth() / 2),
                            (viewSize / 2) - (decodeResource.getHeight() / 2), new Paint());
                    canvas.restore();
                }
            } else {
                Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
                // Moves down from the arc's centre by half of top plus bottom (top is negative,
                // bottom positive), so the glyphs are centred vertically. Example: centerY 50, top
                // -20 and bottom 5 give 50 + 10 - 2.5 = 57.5, truncated to 57.
                baseline = (int) ((arcRect.centerY() - (fontMetrics.top / 2.0f)) - (fontMetrics.bottom / 2.0f));
                canvas.drawText(this.progressText, arcRect.centerX(), (float) baseline, this.textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size set by super.onMeasure is replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST and UNSPECIFIED both fall back to defaultSize
        // (60dp), ignoring the offered size.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : this.defaultSize;
        int height;
        if (heightMode != MeasureSpec.EXACTLY) {
            height = this.defaultSize;
        } else {
            height = heightSize;
        }

        // The view is always square, taking the smaller side: EXACTLY 200 by EXACTLY 150 gives
        // 150.
        this.viewSize = Math.min(width, height);
        setMeasuredDimension(this.viewSize, this.viewSize);
        // The arc rectangle is inset by half the stroke width, so a stroke centred on its edge
        // stays inside the view. For viewSize 150 and borderWidth 24 it runs from 12 to 138 on
        // both axes. If the view is narrower than two strokes, the rectangle keeps its previous
        // value, which is empty on the first measure.
        if (((float) this.viewSize) >= this.borderWidth * 2.0f) {
            this.arcRect.set(this.borderWidth / 2.0f, this.borderWidth / 2.0f,
                    ((float) this.viewSize) - (this.borderWidth / 2.0f),
                    ((float) this.viewSize) - (this.borderWidth / 2.0f));
        }
    }

    /**
     * This and the other colour and angle setters only store the value; they do not request a
     * redraw.
     */
    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
    }

    public void setProgressEndColor(int color) {
        this.progressEndColor = color;
    }

    public void setProgressNum(float num) {
        this.progressNum = num;
        // A non-positive value is drawn as a 1 degree arc, which the round cap shows as a dot.
        if (num <= 0.0f) {
            progressAngle = 1.0f;
        } else {
            // Uses sweepAngle and maxNum as they are at the time of the call; a later setMaxNum
            // does not recompute the angle. Example: sweep 360, num 25 and max 100 give 90
            // degrees.
            this.progressAngle = (this.sweepAngle * num) / maxNum;
        }
        postInvalidate();
    }

    public void setProgressStartColor(int color) {
        this.progressStartColor = color;
    }

    public void setStartAngle(float angle) {
        this.startAngle = angle;
    }

    public void setStatus(Status status) {
        this.status = status;
        // Start and end resolve the same theme colour, so the progress arc becomes one solid
        // colour. The background comes from a colour resource, and no redraw is requested.
        int cStart = ThemeColors.resolveColor(this.getContext(), ColorIds.statusProgressColor, 0);
        int cEnd = ThemeColors.resolveColor(this.getContext(), ColorIds.statusProgressColor, 0);
        int cBg = getResources().getColor(ColorRes.transactionProgressBackground);

        this.progressStartColor = cStart;
        this.progressEndColor = cEnd;
        this.bgColor = cBg;
    }

    public void setStatus(JSONObject jsonObject) {
        // Forces PROGRESS and the default resource colours. The method reads jsonObject only to
        // test it for null, which chooses between visible and gone.
        this.status = Status.PROGRESS;

        int cStart = getResources().getColor(ColorRes.transactionProgressStart);
        int cEnd = getResources().getColor(ColorRes.transactionProgressEnd);
        int cBg = getResources().getColor(ColorRes.transactionProgressBackground);

        if (jsonObject != null) {
            super.setVisibility(View.VISIBLE);
        } else {
            super.setVisibility(View.GONE);
        }
        this.progressStartColor = cStart;
        this.progressEndColor = cEnd;
        this.bgColor = cBg;
    }

    /**
     * The class is non-static so it can read and write the enclosing view's fields.
     */
    public class ProgressAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);

            // The angle grows linearly with interpolatedTime and reaches the setProgressNum value
            // at 1. Example: at 0.5, with sweep 360, progress 50 and max 100, it gives 90 degrees.
            progressAngle = (sweepAngle * interpolatedTime * progressNum) / maxNum;
            postInvalidate();
        }
    }
}
