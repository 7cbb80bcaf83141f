package com.belrazo.mepsdk.util2;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Style the text with a custom typeface.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    /**
     * Create a span that applies the given {@link Typeface}.
     */
    public CustomTypefaceSpan(final Typeface typeface) {
        // Rejecting null here lets applyStyle call typeface.getStyle() without a check.
        if (typeface == null) {
            throw new IllegalArgumentException("typeface is null");
        }
        this.typeface = typeface;
    }

    /**
     * Apply custom type face to a Paint
     *
     * @param paint the paint to apply it to
     */
    private void applyStyle(final Paint paint) {
        Typeface oldTypeface = paint.getTypeface();
        int existingStyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
        // Only the style bits the paint asks for but the typeface lacks are kept, and these are
        // then faked. For example, a bold-italic paint with a bold typeface keeps only ITALIC, so
        // only the skew is applied.
        existingStyle &= ~typeface.getStyle();

        if ((existingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((existingStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(final TextPaint drawState) {
        applyStyle(drawState);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        // Measuring applies the same changes as drawing, so layout widths match the rendered
        // glyphs.
        applyStyle(paint);
    }
}
