/*
 * Keeps a queue of amplitudes, oldest first, capped at the number of 2 dp bars with 2 dp gaps that
 * fit between the paddings, and draws them from the right edge leftward, newest first, each bar
 * centred vertically and scaled to its amplitude.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The live waveform of a recording: each amplitude added (a 16-bit PCM peak, 0 to 32767) becomes
 * a vertical bar at the right end, older bars move left and drop off the left edge. reset clears
 * it. Drawn dimmed while disabled.
 */
public class WaveformView extends View {
    private static final float MAX_AMPLITUDE = 32767f;

    private final ArrayDeque<Integer> amplitudes = new ArrayDeque<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float barGap;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 2 * density;
        barGap = 2 * density;
        barPaint.setColor(Color.DKGRAY);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void addAmplitude(int amplitude) {
        amplitudes.addLast(Math.max(0, amplitude));
        int max = maxBars();
        // Before the first layout the width is 0, so maxBars is 0 and nothing is trimmed; the
        // queue keeps growing until a measured width caps it.
        while (max > 0 && amplitudes.size() > max) {
            amplitudes.removeFirst();
        }
        invalidate();
    }

    public void reset() {
        amplitudes.clear();
        invalidate();
    }

    private int maxBars() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // With density 2 each bar plus gap takes 8 px, so a 100 px content width holds 12 bars
        // (12.5 truncated).
        return width <= 0 ? 0 : (int) (width / (barWidth + barGap));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerY = getPaddingTop() + height / 2f;
        barPaint.setAlpha(isEnabled() ? 255 : 96);
        float x = getWidth() - getPaddingRight() - barWidth / 2f;
        Iterator<Integer> it = amplitudes.descendingIterator();
        while (it.hasNext() && x >= getPaddingLeft()) {
            // Half height is the amplitude's share of 32767, capped at 1, times half the content
            // height, and never below half a bar width, so silence still shows a dot; 16384 in a
            // 100 px height gives about 25 px each way.
            float half = Math.max(barWidth / 2f, Math.min(1f, it.next() / MAX_AMPLITUDE) * height / 2f);
            canvas.drawLine(x, centerY - half, x, centerY + half, barPaint);
            x -= barWidth + barGap;
        }
    }
}
