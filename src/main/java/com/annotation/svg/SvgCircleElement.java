/*
 * Represents a circle given by centre and radius, drawn from an android Path that is rebuilt from
 * those three values. moveBy shifts the centre and rebuilds the path at once, while the setters
 * only store values. drawSelf builds the path only when none exists yet, and paints nothing unless
 * the element is editable.
 */
package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import annotation.ElementType2;

public class SvgCircleElement extends SvgElement2 {
    private float centerX;
    private float centerY;
    private float radius;

    /**
     * Only the centre moves; the radius stays, and the path is rebuilt so drawing follows
     * immediately.
     */
    @Override
    public void moveBy(float deltaX, float deltaY) {
        centerX += deltaX;
        centerY += deltaY;
        updatePath();
    }

    public float getCenterX() {
        return this.centerX;
    }

    public float getCenterY() {
        return this.centerY;
    }

    public float getRadius() {
        return this.radius;
    }

    /**
     * The setters do not touch the path, so call updatePath after changing geometry on an element
     * that has already drawn once.
     */
    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.None;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public SvgElement2.ElementType getType() {
        return SvgElement2.ElementType.svgCircle;
    }

    /**
     * Casts without checking, so element must be a SvgCircleElement.
     */
    @Override
    public void copyFrom(SvgElement2 element) {
        super.copyFrom(element);
        SvgCircleElement circle = (SvgCircleElement) element;
        this.centerX = circle.centerX;
        this.centerY = circle.centerY;
        this.radius = circle.radius;
    }

    /**
     * Fill is painted before stroke so the outline stays on top; either is skipped when its paint
     * factory returns null.
     */
    @Override
    public void drawSelf(Canvas canvas) {
        if (!isEditable()) return;

        if (path == null) {
            updatePath();
        }

        if (path != null) {
            Paint fillPaint = createFillPaint();
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }

            Paint p = createStrokePaint();
            if (p != null)
                canvas.drawPath(path, p);
        }


    }

    /**
     * Reusing the existing Path with rewind avoids a new allocation per rebuild, and the clockwise
     * circle replaces any earlier contour.
     */
    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
        setPath(path);
    }

    /**
     * Returning null gives circles no textual markup here, unlike audio elements.
     */
    @Override
    public String getDisplayText() {
        return null;
    }
}
