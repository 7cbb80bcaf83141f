/*
 * Ends a contour of the outline; addTo closes it back to its start point.
 */
package com.annotation.svg;

import android.graphics.Path;

public class ClosePathSegment extends PathSegment {
    @Override
    public SegmentType getType() {
        return SegmentType.closePath;
    }

    @Override
    void addTo(Path path) {
        path.close();
    }

    /**
     * Holds no coordinates, so offset and scale have nothing to change.
     */
    @Override
    void offset(float dx, float dy) {}

    @Override
    void scale(float factor) {}
}
