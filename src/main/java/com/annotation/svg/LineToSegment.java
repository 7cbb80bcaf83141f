/*
 * Straight line from the previous point to (x, y); PointSegment keeps, moves and scales that
 * point.
 */
package com.annotation.svg;

import android.graphics.Path;

public class LineToSegment extends PointSegment {
    public LineToSegment(float x, float y) {
        super(x, y);
    }

    @Override
    public SegmentType getType() {
        return SegmentType.lineTo;
    }

    @Override
    void addTo(Path path) {
        path.lineTo(x, y);
    }
}
