/*
 * Builds a filled arrow outline between two endpoints as a path. updatePath derives shaft, neck
 * and barb widths from the line length and turns them into points perpendicular to the line. It
 * then emits a move, two tail curves, five lines and a close. Every edit (scale, moveBy, handle
 * drag) changes mFirstPoint or mLastPoint in place and then rebuilds the outline, so these two
 * points drive the geometry. copyFrom recovers the endpoints from another arrow or from a path
 * laid out the same way, and getSvgStyle writes stroke and fill as an inline SVG style attribute.
 */
package com.annotation.svg;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import annotation.ElementType2;
import util.DpUtils;

public class ArrowLineElement extends PathElement {
    /**
     * Tail and tip of the arrow. Both must be non-null before scale, moveBy or updatePath do
     * anything, and getHandles hands out these same objects.
     */
    public PointF mFirstPoint;
    public PointF mLastPoint;

    @Override
    public void scale(float factor) {
        // The base class scales first, then the endpoints are scaled about the origin and the
        // outline is regenerated. For example, factor 2 moves (10,5) to (20,10).
        super.scale(factor);

        if (mFirstPoint != null && mLastPoint != null) {
            mFirstPoint.x = mFirstPoint.x * factor;
            mFirstPoint.y = mFirstPoint.y * factor;
            mLastPoint.x = mLastPoint.x * factor;
            mLastPoint.y = mLastPoint.y * factor;

            updatePath();
        }
    }

    @Override
    public void copyFrom(SvgElement2 src) {
        super.copyFrom(src);

        if (src instanceof ArrowLineElement) {
            ArrowLineElement srcArrowLineElem = (ArrowLineElement) src;
            // Fresh PointF copies keep the two elements from sharing mutable endpoints.
            if (srcArrowLineElem.mFirstPoint != null && srcArrowLineElem.mLastPoint != null) {
                mFirstPoint = new PointF(srcArrowLineElem.mFirstPoint.x,
                        srcArrowLineElem.mFirstPoint.y);
                mLastPoint = new PointF(srcArrowLineElem.mLastPoint.x, srcArrowLineElem.mLastPoint.y);
            }
        } else if (src instanceof PathElement) {
            // The endpoints are recovered from a path shaped like updatePath's output. The move
            // gives the tail, each cubic pulls it halfway toward a curve coordinate and restarts
            // the line count, and the third line after a cubic is taken as the tip.
            PathElement srcPathElem = (PathElement) src;

            int nbCurveToSegments = 0;
            for (int i = 0; i < srcPathElem.getSegments().size(); i++) {
                PathSegment segment = (PathSegment) srcPathElem.getSegments().get(i);

                PathSegment.SegmentType type = segment.getType();
                if (type == PathSegment.SegmentType.moveTo) {
                    MoveToSegment moveToSegment = (MoveToSegment) segment;
                    mFirstPoint = new PointF(moveToSegment.getX(), moveToSegment.getY());
                } else if (type == PathSegment.SegmentType.lineTo) {
                    LineToSegment lineToSegment = (LineToSegment) segment;
                    nbCurveToSegments++;
                    // Only the first match is kept. In updatePath's layout the lines after the
                    // curves go neck, barb, tip, so the third one is the tip.
                    if (3 == nbCurveToSegments && mLastPoint == null) {
                        mLastPoint = new PointF(lineToSegment.getX(), lineToSegment.getY());
                    }
                } else if (type == PathSegment.SegmentType.curveToCubic) {
                    // Moves the first point to the middle between it and the curve's point
                    CurveToSegment csegment = (CurveToSegment) segment;

                    PointF parsedPoint = new PointF(csegment.getX(), csegment.getEndY());
                    mFirstPoint.set((mFirstPoint.x + parsedPoint.x) / 2, (mFirstPoint.y + parsedPoint.y) / 2);
                    nbCurveToSegments = 0;
                }
            }
        }
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Without both endpoints there is nothing to move or rebuild.
        if (mFirstPoint == null || mLastPoint == null) {
            return;
        }

        mFirstPoint.x += dx;
        mFirstPoint.y += dy;
        mLastPoint.x += dx;
        mLastPoint.y += dy;

        updatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // The list holds the live endpoint objects, tail first, so moveSelectedHandle can match
        // the selected handle against them.
        List<PointF> array = new ArrayList<PointF>(2);
        array.add(mFirstPoint);
        array.add(mLastPoint);
        return array;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.ArrowLine;
    }

    @Override
    public int getDrawOrder() {
        return 10;
    }

    @Override
    public void moveSelectedHandle(float x, float y) {
        // PointF.equals compares coordinates, so when both endpoints coincide the tail is the one
        // moved.
        if (mSelectedHandle.equals(mFirstPoint)) {
            mFirstPoint.x = x;
            mFirstPoint.y = y;

            updatePath();
        } else if (mSelectedHandle.equals(mLastPoint)) {
            mLastPoint.x = x;
            mLastPoint.y = y;

            updatePath();
        }
    }

    /**
     * Linear blend from p1 (v=0) to p2 (v=1); for example, v=0.25 gives 0.75*p1+0.25*p2. Values
     * outside [0,1], including NaN from a zero-length line, fall back to the midpoint.
     */
    private PointF interpolatePoint(PointF p1, PointF p2, float v) {
        PointF p0 = new PointF();

        if (v >= 0.0 && v <= 1.0) {
            float coord0 = (1.0f - v);
            p0.x = p1.x * coord0 + p2.x * v;
            p0.y = p1.y * coord0 + p2.y * v;
        } else {
            p0 = DpUtils.midpoint(p1, p2);
        }

        return p0;
    }

    /**
     * Pushes arrowBegin away from arrowEnd on each axis by half the wings' spread on the other
     * axis. For a horizontal line with wings 6 apart vertically, this moves the point 3 behind the
     * tail along the line.
     */
    private PointF offsetPoint(PointF arrow1, PointF arrow2, PointF arrowBegin, PointF arrowEnd) {
        PointF point = new PointF();

        float y = Math.abs((arrow2.y - arrow1.y) / 2);
        float x = Math.abs((arrow2.x - arrow1.x) / 2);

        if ((arrowBegin.x - arrowEnd.x) > 0) {
            point.x = arrowBegin.x + y;
        } else {
            point.x = arrowBegin.x - y;
        }

        if ((arrowBegin.y - arrowEnd.y) > 0) {
            point.y = arrowBegin.y + x;
        } else {
            point.y = arrowBegin.y - x;
        }

        return point;
    }

    /**
     * Computes the two points perpendicular to the line at arrowBegin.
     * Returns false when the two points are too close together.
     *
     * @param arrowPoint1 output
     * @param arrowPoint2 output
     */
    private boolean computeArrowWings(PointF arrowBegin, PointF arrowEnd, float arrowSize,
                                      PointF arrowPoint1, PointF arrowPoint2) {
        // Halved so each wing lies arrowSize/2 from arrowBegin and the two wings end up arrowSize
        // apart.
        arrowSize = (float) (arrowSize / 2.0);

        PointF endArrowLine = new PointF();
        PointF upArrowWing = new PointF();
        PointF downArrowWing = new PointF();

        endArrowLine.x = arrowEnd.x - arrowBegin.x;
        endArrowLine.y = arrowEnd.y - arrowBegin.y;

        // (-dy,dx) and (dy,-dx) are the line direction rotated a quarter turn either way. Scaling
        // them by the half size over the line length gives each wing the wanted length.
        upArrowWing.x = -endArrowLine.y;
        upArrowWing.y = endArrowLine.x;

        downArrowWing.x = endArrowLine.y;
        downArrowWing.y = -endArrowLine.x;

        float Distance = DpUtils.distance(arrowBegin, arrowEnd);
        // A near-zero length would divide by zero, so both wings collapse onto arrowBegin instead.
        if (Distance <= 0.0001) {
            arrowPoint1.x = arrowBegin.x;
            arrowPoint1.y = arrowBegin.y;

            arrowPoint2.x = arrowBegin.x;
            arrowPoint2.y = arrowBegin.y;
            return false;
        } else {
            Distance = arrowSize / Distance;
        }

        arrowPoint1.x = arrowBegin.x + (upArrowWing.x) * Distance;
        arrowPoint1.y = arrowBegin.y + (upArrowWing.y) * Distance;

        arrowPoint2.x = arrowBegin.x + (downArrowWing.x) * Distance;
        arrowPoint2.y = arrowBegin.y + (downArrowWing.y) * Distance;
        return true;
    }

    @Override
    public void updatePath() {
        if (mFirstPoint != null && mLastPoint != null) {
            segments.clear();

            PointF arrow1 = new PointF();
            PointF arrow2 = new PointF();
            PointF arrow3 = new PointF();
            PointF arrow4 = new PointF();
            PointF arrow5 = new PointF();
            PointF arrow6 = new PointF();
            PointF arrow7 = new PointF();
            PointF arrow8 = new PointF();
            PointF arrow9 = new PointF();

            PointF offset = new PointF();
            PointF endArrow = new PointF();

            // arrowSize is the line length, and the three widths scale with it but are clamped.
            // For example, length 150 gives arrowLength 10, tail width arrowWidth 5 and neck width
            // arrowEnd1 18.75.
            float arrowSize = DpUtils.distance(mFirstPoint, mLastPoint);
            float arrowLength = arrowSize / 15.0f;
            if (arrowLength < 2) {
                arrowLength = 2;
            } else if (arrowLength > 10) {
                arrowLength = 10;
            }

            float sizeScale = arrowSize / 30.0f;
            float arrowWidth = sizeScale;
            if (arrowWidth < 2) {
                arrowWidth = 2;
            } else if (arrowWidth > 6) {
                arrowWidth = 6;
            }

            sizeScale = arrowSize / 8.0f;
            float arrowEnd1 = sizeScale;
            if (arrowEnd1 < 2) {
                arrowEnd1 = 2;
            } else if (arrowEnd1 > 25) {
                arrowEnd1 = 25;
            }

            float scale1 = 5;
            float scale2 = 6;

            // On short lines the head would reach past the tail, so both factors shrink until the
            // barbs sit exactly at the tail. For example, length 6 gives arrowLength 2, sizeScale
            // 0.5, scale2 3, and barbs 3*2=6 back from the tip.
            if (arrowLength * 6 > arrowSize) {
                sizeScale = arrowSize / arrowLength / 6;
                scale1 = 5 * sizeScale;
                scale2 = 6 * sizeScale;
            }

            float scale3 = scale2;

            // Tail wings arrow1 and arrow2 sit at the start point.
            computeArrowWings(mFirstPoint, mLastPoint, arrowWidth, arrow1, arrow2);

            // Neck points arrow6/arrow3 lie scale1*arrowLength back from the tip (50 for length
            // 150). Barb points arrow5/arrow4 lie scale3*arrowLength back (60) and are spread
            // arrowLength*scale2 (60) apart.
            endArrow = interpolatePoint(mLastPoint, mFirstPoint, scale1 * arrowLength / arrowSize);
            computeArrowWings(endArrow, mLastPoint, arrowEnd1, arrow6, arrow3);

            endArrow = interpolatePoint(mLastPoint, mFirstPoint, scale3 * arrowLength / arrowSize);
            computeArrowWings(endArrow, mLastPoint, arrowLength * scale2, arrow5, arrow4);

            // arrow7 and arrow8 are the tail wings shifted by the same amount offset lies from the
            // tail, and they feed the two tail curves.
            offset = offsetPoint(arrow1, arrow2, mFirstPoint, mLastPoint);
            arrow7.x = offset.x - mFirstPoint.x + arrow1.x;
            arrow7.y = offset.y - mFirstPoint.y + arrow1.y;
            arrow8.x = offset.x - mFirstPoint.x + arrow2.x;
            arrow8.y = offset.y - mFirstPoint.y + arrow2.y;

            // Outline order matters: the tail wing, two cubics across the tail to arrow2, then one
            // side through neck and barb to the tip, back along the other side, and closed to
            // arrow1.
            MoveToSegment moveTo = new MoveToSegment(arrow1.x, arrow1.y);
            segments.add(moveTo);

            CurveToSegment curve = new CurveToSegment(offset.x, offset.y,
                    arrow7.x, arrow7.y,
                    (offset.x + arrow7.x) / 2, (offset.y + arrow7.y) / 2);
            segments.add(curve);

            curve = new CurveToSegment(arrow2.x, arrow2.y,
                    (offset.x + arrow8.x) / 2, (offset.y + arrow8.y) / 2, arrow8.x, arrow8.y);
            segments.add(curve);

            LineToSegment lineTo = new LineToSegment(arrow3.x, arrow3.y);
            segments.add(lineTo);

            lineTo = new LineToSegment(arrow4.x, arrow4.y);
            segments.add(lineTo);

            lineTo = new LineToSegment(mLastPoint.x, mLastPoint.y);
            segments.add(lineTo);

            lineTo = new LineToSegment(arrow5.x, arrow5.y);
            segments.add(lineTo);

            lineTo = new LineToSegment(arrow6.x, arrow6.y);
            segments.add(lineTo);

            ClosePathSegment closePath = new ClosePathSegment();
            segments.add(closePath);

            // The base updatePath runs only after the rebuilt segments are applied.
            applySegments(segments);
            super.updatePath();
        }
    }

    @Override
    public String getSvgStyle() {
        StringBuffer buffer = new StringBuffer();

        String strokeString = "none";
        if (getStrokeColor() != null) {
            int r = Color.red(getStrokeColor());
            int g = Color.green(getStrokeColor());
            int b = Color.blue(getStrokeColor());
            strokeString = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        String fillString = "none";
        if (getFillColor() != null) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fillString = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        // Only RGB is written. Opacity is the 0-255 stroke opacity over 255 (255 gives 1.000000),
        // and the stroke width is truncated to an int for both stroke-width and stroke-miterlimit.
        // Locale.US keeps the decimal separator a dot.
        String cssString = String.format(Locale.US,
                "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;"
                        + "stroke-linejoin:%s;stroke-miterlimit:%d;\"", fillString, strokeString,
                (double) (getStrokeOpacity() * 1.0) / (double) 255.00, (int) getStrokeWidth(), "butt", "miter",
                (int) getStrokeWidth());
        buffer.append(cssString);
        return buffer.toString();
    }
}
