package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Map;

import annotation.ElementType2;
import util.StringUtils;

/**
 * A group (svg "g"): its children draw, move and scale with it, and its bounds are theirs.
 */
public class ContainerElement extends SvgElement2 {
    protected PointF centerPt = new PointF();

    @Override
    public SvgElement2.ElementType getType() {
        return SvgElement2.ElementType.svgGroup;
    }

    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.None;
    }

    @Override
    public RectF getBounds() {
        RectF bounds = new RectF();
        if (getChildren() != null) {
            for (SvgElement2 child : getChildren()) {
                bounds.union(child.getBounds());
            }
        }
        return bounds;
    }

    /**
     * Draws the children in order; with handles set, the group's own handles go on top.
     */
    protected void drawContent(Canvas canvas, boolean handles) {
        if (getChildren() != null) {
            for (SvgElement2 child : getChildren()) {
                child.drawSelf(canvas);
            }
        }
        if (handles) {
            drawHandles(canvas);
        }
    }

    @Override
    public void drawSelf(Canvas canvas) {
        drawContent(canvas, false);
    }

    @Override
    public void moveBy(float dx, float dy) {
        centerPt.offset(dx, dy);
        if (getChildren() != null) {
            for (SvgElement2 child : getChildren()) {
                child.moveBy(dx, dy);
            }
        }
    }

    /**
     * The group's other attributes as name="value" pairs, each followed by a space.
     */
    public String getSvgAttributes() {
        StringBuilder sb = new StringBuilder();
        if (otherAttributes != null) {
            for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
                sb.append(entry.getKey()).append("=\"").append(StringUtils.escape(entry.getValue())).append("\" ");
            }
        }
        return sb.toString();
    }
}
