package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import annotation.ElementType2;

/**
 * A free shape: path, polyline or polygon. The outline is kept as segments and the drawn path is
 * rebuilt from them by updatePath.
 */
public class PathElement extends SvgElement2 {
    protected List<PathSegment> segments = new ArrayList<>();

    public List<PathSegment> getSegments() {
        return segments;
    }

    /**
     * Takes the given segments as the outline; the drawn path follows on the next updatePath.
     */
    public void applySegments(List<PathSegment> newSegments) {
        if (newSegments != segments) {
            segments.clear();
            segments.addAll(newSegments);
        }
    }

    @Override
    public void updatePath() {
        Path newPath = new Path();
        for (PathSegment segment : segments) {
            segment.addTo(newPath);
        }
        setPath(newPath);
    }

    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.Points;
    }

    public int getStrokeOpacity() {
        return getOpacity();
    }

    /**
     * Same form as the other shapes write: colours as rgb(), "none" when unset, opacity 0–1.
     */
    public String getSvgStyle() {
        String stroke = getStrokeColor() == null ? "none" : StyleMap.toRgbString(getStrokeColor());
        String fill = getFillColor() == null ? "none" : StyleMap.toRgbString(getFillColor());
        return String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;\"",
                fill, stroke, getStrokeOpacity() / 255.0, (int) getStrokeWidth(),
                getStrokeCap().name().toLowerCase(Locale.US));
    }

    @Override
    public void drawSelf(Canvas canvas) {
        if (path == null) {
            updatePath();
        }
        Paint fill = createFillPaint();
        if (fill != null) {
            canvas.drawPath(path, fill);
        }
        Paint stroke = createStrokePaint();
        if (stroke != null) {
            canvas.drawPath(path, stroke);
        }
    }

    @Override
    public void moveBy(float dx, float dy) {
        for (PathSegment segment : segments) {
            segment.offset(dx, dy);
        }
        updatePath();
    }

    @Override
    public void scale(float factor) {
        super.scale(factor);
        for (PathSegment segment : segments) {
            segment.scale(factor);
        }
        updatePath();
    }

    /**
     * Segments are copied one by one, so moving the copy leaves the source in place.
     */
    @Override
    public void copyFrom(SvgElement2 source) {
        super.copyFrom(source);
        if (source instanceof PathElement) {
            segments = new ArrayList<>();
            for (PathSegment segment : ((PathElement) source).segments) {
                segments.add(segment.copy());
            }
        }
    }
}
