/*
 * Holds a cubic curve's six coordinates; offset and scale apply the same change to each, so the
 * curve keeps its shape as its element moves or grows.
 */
package com.annotation.svg;

import android.graphics.Path;

/**
 * Cubic curve to (x, y), end point first, then its two control points.
 */
public class CurveToSegment extends PathSegment {
    private float x;
    private float y;
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    public CurveToSegment(float x, float y, float x1, float y1, float x2, float y2) {
        this.x = x;
        this.y = y;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public float getX() {
        return x;
    }

    /**
     * Returns the end point's y, as getX returns its x.
     */
    public float getEndY() {
        return y;
    }

    @Override
    public SegmentType getType() {
        return SegmentType.curveToCubic;
    }

    @Override
    void addTo(Path path) {
        // Path.cubicTo takes both control points before the end point, the reverse of the
        // constructor's order.
        path.cubicTo(x1, y1, x2, y2, x, y);
    }

    @Override
    void offset(float dx, float dy) {
        x += dx;
        y += dy;
        x1 += dx;
        y1 += dy;
        x2 += dx;
        y2 += dy;
    }

    @Override
    void scale(float factor) {
        x *= factor;
        y *= factor;
        x1 *= factor;
        y1 *= factor;
        x2 *= factor;
        y2 *= factor;
    }
}
