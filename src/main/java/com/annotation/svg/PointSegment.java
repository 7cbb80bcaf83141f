package com.annotation.svg;

/**
 * A path command that goes to one point: the point, moved and scaled with its element.
 */
abstract class PointSegment extends PathSegment {
    float x;
    float y;

    PointSegment(float x, float y) {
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
