package com.annotation.svg;

import android.graphics.Path;

public class LineToSegment extends PathSegment {
    private float x;
    private float y;

    public LineToSegment(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public SegmentType getType() {
        return SegmentType.lineTo;
    }

    @Override
    void addTo(Path path) {
        path.lineTo(x, y);
    }

    @Override
    void offset(float dx, float dy) {
        x += dx;
        y += dy;
    }

    @Override
    void scale(float factor) {
        x *= factor;
        y *= factor;
    }
}
