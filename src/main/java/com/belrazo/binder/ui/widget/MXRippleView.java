/*
 * A View that draws expanding concentric stroke rings around its centre. A ValueAnimator, created
 * on the first start(), moves currentRadius linearly from radius (half the width) to radius*scale
 * and invalidates on each frame. onDraw draws a lead ring at currentRadius plus up to ringCount-1
 * trailing rings spaced evenly over that growth, and each ring fades as it widens. onSizeChanged
 * sets the centre and base radius and retargets an existing animator. The repeat callbacks count
 * cycles so that trailing rings keep drawing once the lead ring has wrapped. Ring count, stroke,
 * duration, repeats, scale and color come from XML attributes read in the constructor.
 */
package com.belrazo.binder.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import app.resources.StyleableRes;

public class MXRippleView extends View implements Animator.AnimatorListener {
    private ValueAnimator animator;
    private float centerX;
    private float centerY;
    private int color;
    private int currentRadius;
    private int duration;
    private int radius;
    private int repeatCount;
    /**
     * Zero until the first repeat, and reset to zero when the animation ends. onDraw uses it to
     * tell a first cycle from later ones.
     */
    private int repeatCounter;
    /**
     * The last radius computed for each trailing ring, indexed like paints. Index 0 is never
     * written.
     */
    private float[] ringRadii;
    private int ringCount;
    private float strokeWidth;
    private float scale;
    private boolean running;
    /**
     * One paint per ring, so that each ring can carry its own alpha.
     */
    private List<Paint> paints = new ArrayList();

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animator) {
    }

    /**
     * Builds ringCount paints with index 0 for the lead ring. onDraw calls get(0) while running,
     * so ringCount must be at least 1.
     */
    private void resetRings() {
        this.paints.clear();
        this.currentRadius = this.radius;
        this.ringRadii = new float[this.ringCount];
        for (int i = 0; i < this.ringCount; i++) {
            this.ringRadii[i] = 0.0f;
            this.paints.add(getPaint());
        }
    }

    private void onRadiusUpdate(ValueAnimator valueAnimator) {
        this.currentRadius = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        invalidate();
    }

    private void readAttributes(AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, StyleableRes.MXRippleView, 0, 0);
        this.strokeWidth = obtainStyledAttributes.getDimension(StyleableRes.MXRippleView_strokeWidth, 1.0f);
        // Defaults are a 1 px stroke, 4000 ms per cycle, a repeat count of -1 (ValueAnimator's
        // infinite repeat), 3 rings and a scale of 1.4.
        this.duration = obtainStyledAttributes.getInteger(StyleableRes.MXRippleView_duration, 4000);
        this.repeatCount = obtainStyledAttributes.getInteger(StyleableRes.MXRippleView_repeatCount, -1);
        this.ringCount = obtainStyledAttributes.getInteger(StyleableRes.MXRippleView_ringCount, 3);
        this.scale = obtainStyledAttributes.getFloat(StyleableRes.MXRippleView_scale, 1.4f);
        this.color = obtainStyledAttributes.getColor(StyleableRes.MXRippleView_color, -65536);
        obtainStyledAttributes.recycle();
    }

    private Paint getPaint() {
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        return paint;
    }

    public MXRippleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet);
        resetRings();
    }

    /**
     * Only the first call builds the animator. Later calls restart it only if it is not already
     * running.
     */
    public void start() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator == null) {
            this.animator = new ValueAnimator();
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            this.animator.setInterpolator(linearInterpolator);
            // With radius 50 and scale 1.4 the lead ring grows from 50 to 70. If called before
            // layout, radius is 0 until onSizeChanged retargets the values.
            this.animator.setIntValues(this.radius, (int) (((float) this.radius) * this.scale));
            this.animator.setDuration((long) this.duration);
            this.animator.setRepeatCount(this.repeatCount);
            this.animator.addUpdateListener(updatedAnimator -> onRadiusUpdate(updatedAnimator));
            this.animator.addListener(this);
            this.running = true;
            this.animator.start();
        } else if (!valueAnimator.isRunning()) {
            this.animator.start();
            this.running = true;
        }
    }

    public void stop() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            // end() jumps to the final value and fires onAnimationEnd, which clears repeatCounter.
            // currentRadius is then reset to the base radius, and running=false stops onDraw from
            // drawing.
            valueAnimator.end();
            this.currentRadius = this.radius;
            this.running = false;
        }
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        this.repeatCounter = 0;
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationRepeat(Animator animator) {
        this.repeatCounter++;
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.running) {
            float baseRadius = (float) this.radius;
            // Rings fade out as they grow from the base radius towards radius * scale.
            this.paints.get(0).setAlpha(100 - ((int) ((this.currentRadius - this.radius) * 1.0f / (this.scale * baseRadius - baseRadius) * 100.0f)));
            canvas.drawCircle(this.centerX, this.centerY, (float) this.currentRadius, this.paints.get(0));
            // The spread between rings, for example (1.4-1)/3*50 = 6.67 px.
            float ringSpacing = (this.scale - 1.0f) / this.ringCount * this.radius;
            for (int i = 1; i < this.ringCount; i++) {
                int current = this.currentRadius;
                int base = this.radius;
                float ringOffset = ((float) i) * ringSpacing;
                float grown = (float) (current - base);
                // Ring i appears once the lead ring has grown past i*spacing. In later cycles it
                // is also drawn before that point.
                if (grown > ringOffset || this.repeatCounter > 0) {
                    float ringRadius;
                    if (grown > ringOffset) {
                        // Example: i=1, offset 6.67 and currentRadius 60 give grown 10 and a ring
                        // at 53.33, which is stored for the next cycle.
                        ringRadius = current - ringOffset;
                        this.ringRadii[i] = ringRadius;
                    } else {
                        // After the lead ring wraps back to the base radius, the trailing ring
                        // continues from its stored radius plus the new growth.
                        ringRadius = this.ringRadii[i] + current - base;
                    }
                    float startRadius = (float) this.radius;
                    this.paints.get(i).setAlpha(100 - ((int) ((ringRadius - startRadius) / ((this.scale - 1.0f) * startRadius) * 100.0f)));
                    canvas.drawCircle(this.centerX, this.centerY, ringRadius, this.paints.get(i));
                }
            }
        }
    }

    @Override // android.view.View
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // Only the width sets the radius. A 200x300 view gives radius 100 and centre (100,150).
        this.centerX = i / 2.0f;
        this.centerY = i2 / 2.0f;
        int i5 = (int) this.centerX;
        this.radius = i5;
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.setIntValues(i5, (int) (((float) i5) * this.scale));
        }
    }

    public void setColor(int i) {
        this.color = i;
        // The ring paints take the color. The view redraws on the next invalidate.
        for (Paint paint : this.paints) {
            paint.setColor(i);
        }
    }
}
