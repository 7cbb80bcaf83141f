/*
 * Starts a new contour at (x, y) without drawing; PointSegment keeps, moves and scales the point.
 */
package com.annotation.svg;

import android.graphics.Path;

public class MoveToSegment extends PointSegment {
    public MoveToSegment(float x, float y) {
        super(x, y);
    }

    @Override
    public SegmentType getType() {
        return SegmentType.moveTo;
    }

    @Override
    void addTo(Path path) {
        path.moveTo(x, y);
    }
}
