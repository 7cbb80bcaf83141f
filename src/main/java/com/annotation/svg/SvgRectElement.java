/*
 * Holds a rectangle's position, size and corner radii, and turns them into an SVG rect tag with a
 * style attribute and into an Android Path for drawing. moveBy, scale and dragging any of four
 * corner handles change these fields. moveBy and onHandleMoved rebuild the path right away, while
 * the setters only store values, so updatePath, or drawSelf when no path exists yet, must follow
 * them. Both getDisplayText and updatePath cap the corner radius below half the shorter side, and
 * both use only cornerRadiusX for the two radii.
 */
package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import annotation.ElementType2;

/**
 * Rectangle element, optionally with rounded corners.
 */
public class SvgRectElement extends SvgElement2 {
    private float rectX;
    private float rectY;
    private float rectWidth;
    private float rectHeight;
    private float cornerRadiusX;
    private float cornerRadiusY;

    @Override
    public String getDefaultText() {
        // A null stroke or fill color stays "none". Colors are written as rgb() without alpha,
        // while opacity 0..255 becomes stroke-opacity 0..1: 128 gives 0.501961. The stroke width
        // is rounded and also used as the miter limit, and Locale.US keeps a dot as the decimal
        // separator.
        StringBuffer stringBuffer = new StringBuffer();
        String fill = "none";
        String stroke = "none";
        Integer strokeColor = getStrokeColor();

        if (strokeColor != null) {
            int red = Color.red(strokeColor);
            int green = Color.green(strokeColor);
            int blue = Color.blue(strokeColor);
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fill = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        stringBuffer.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;" +
                        "stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fill, stroke, getOpacity() * 1.0 / 255, Math.round(getStrokeWidth()),
                (getStrokeCap() == Paint.Cap.ROUND) ? "round" : "butt",
                "round", Math.round(getStrokeWidth())));
        return stringBuffer.toString();
    }

    @Override
    public List<PointF> getHandles() {
        // The order is top-left, bottom-left, top-right, bottom-right. onHandleMoved recognises a
        // handle by exact equality with these points.
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(rectX, rectY));
        points.add(new PointF(rectX, rectY + rectHeight));
        points.add(new PointF(rectX + rectWidth, rectY));
        points.add(new PointF(rectX + rectWidth, rectY + rectHeight));
        return points;
    }

    @Override
    public String getDisplayText() {
        String text;
        RectF r = new RectF();
        r.top = getRectY();
        r.bottom = getRectY() + getRectHeight();
        r.left = getRectX();
        r.right = getRectX() + getRectWidth();

        // The radius is capped at half the shorter side minus 1 and floored at 0. A 20x10 rect
        // with radius 8 gives min(8, 4)=4, and a 1x1 rect gives 0.
        float minOfWidthAndHeight = Math.min(r.height(), r.width());
        float radiusDegreeFromViewSize = Math.min(getCornerRadiusX(), minOfWidthAndHeight / 2 - 1);
        radiusDegreeFromViewSize = radiusDegreeFromViewSize < 0 ? 0 : radiusDegreeFromViewSize;
        // When both radii are zero, rx and ry are left out. Otherwise both are written from the
        // capped X radius, and all values are truncated to ints.
        if (this.cornerRadiusX == 0 && this.cornerRadiusY == 0) {
            text = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) rectX, (int) rectY, (int) rectWidth, (int) rectHeight, getDefaultText());
        } else {
            text = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) rectX, (int) rectY, (int) radiusDegreeFromViewSize, (int) radiusDegreeFromViewSize,
                    (int) rectWidth, (int) rectHeight, getDefaultText());
        }

        return text;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Only the origin moves; width and height stay the same.
        rectX += dx;
        rectY += dy;
        updatePath();
    }

    public float getRectHeight() {
        return rectHeight;
    }

    public float getCornerRadiusX() {
        return cornerRadiusX;
    }

    public float getCornerRadiusY() {
        return cornerRadiusY;
    }


    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.Rect;
    }

    public void setRectHeight(float rectHeight) {
        this.rectHeight = rectHeight;
    }

    public void setCornerRadiusX(float cornerRadiusX) {
        this.cornerRadiusX = cornerRadiusX;
    }

    public void setCornerRadiusY(float cornerRadiusY) {
        this.cornerRadiusY = cornerRadiusY;
    }

    public void setRectWidth(float rectWidth) {
        this.rectWidth = rectWidth;
    }

    public void setRectX(float rectX) {
        this.rectX = rectX;
    }

    public void setRectY(float rectY) {
        this.rectY = rectY;
    }

    public float getRectWidth() {
        return rectWidth;
    }

    public float getRectX() {
        return rectX;
    }

    public float getRectY() {
        return rectY;
    }

    @Override
    public SvgElement2.ElementType getType() {
        return SvgElement2.ElementType.svgRect;
    }

    @Override
    public void onHandleMoved(float x, float y) {

        // For example, with top-left at (10,10) and width 50, dragging to (5,8) gives width 55,
        // adds 2 to the height and moves the origin to (5,8). A handle that matches no corner
        // changes nothing in size, but it still follows the pointer.
        if (mSelectedHandle.x == rectX && mSelectedHandle.y == rectY) {// left top corner
            rectWidth = rectWidth + mSelectedHandle.x - x;
            rectHeight = rectHeight + mSelectedHandle.y - y;
            rectX = x;
            rectY = y;
        } else if (mSelectedHandle.x == rectX && mSelectedHandle.y == rectY + rectHeight) {// left bottom corner
            rectWidth = rectWidth + mSelectedHandle.x - x;
            rectHeight = rectHeight - mSelectedHandle.y + y;
            rectX = x;
        } else if (mSelectedHandle.x == rectX + rectWidth && mSelectedHandle.y == rectY) { // right top corner
            rectWidth = rectWidth - mSelectedHandle.x + x;
            rectHeight = rectHeight + mSelectedHandle.y - y;
            rectY = y;
        } else if (mSelectedHandle.x == rectX + rectWidth && mSelectedHandle.y == rectY + rectHeight) { // right bottom corner
            rectWidth = rectWidth - mSelectedHandle.x + x;
            rectHeight = rectHeight - mSelectedHandle.y + y;
        }

        updatePath();
        // The handle follows the pointer so that it matches the moved corner on the next call.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
        rectX *= scale;
        rectY *= scale;
        // The radii are scaled with the geometry, so the rounding keeps its proportion.
        cornerRadiusX *= scale;
        cornerRadiusY *= scale;
        rectWidth *= scale;
        rectHeight *= scale;
    }

    @Override
    public void copyFrom(SvgElement2 from) {
        super.copyFrom(from);
        // from must be a SvgRectElement; any other type makes this cast throw ClassCastException.
        SvgRectElement svgRectElement = (SvgRectElement) from;
        rectX = svgRectElement.rectX;
        rectY = svgRectElement.rectY;
        rectWidth = svgRectElement.rectWidth;
        rectHeight = svgRectElement.rectHeight;
        cornerRadiusX = svgRectElement.cornerRadiusX;
        cornerRadiusY = svgRectElement.cornerRadiusY;
    }

    @Override
    public void drawSelf(Canvas canvas) {
        // Non-editable rectangles are not drawn. The path is built lazily, and a null stroke paint
        // draws nothing.
        if (!isEditable()) {
            return;
        }
        if (path == null) {
            updatePath();
        }

        Paint paint = createStrokePaint();

        if (paint == null) {
            return;
        }

        canvas.drawPath(path, paint);
    }

    @Override
    public void updatePath() {
        if (path == null) {
            // rewind clears the shape but keeps the path's allocated storage for reuse.
            path = new Path();
        } else {
            path.rewind();
        }

        RectF r = new RectF();
        r.top = getRectY();
        r.bottom = getRectY() + getRectHeight();
        r.left = getRectX();
        r.right = getRectX() + getRectWidth();

        float minOfWidthAndHeight = Math.min(r.height(), r.width());
        // The same cap as in getDisplayText, so what is drawn matches the exported rx and ry.
        float radiusDegreeFromViewSize = Math.min(getCornerRadiusX(), minOfWidthAndHeight / 2 - 1);
        radiusDegreeFromViewSize = radiusDegreeFromViewSize < 0 ? 0 : radiusDegreeFromViewSize;

        path.addRoundRect(r, radiusDegreeFromViewSize, radiusDegreeFromViewSize, Path.Direction.CW);
        setPath(path);
    }
}
