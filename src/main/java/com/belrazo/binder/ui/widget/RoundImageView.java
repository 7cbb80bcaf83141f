/*
 * Extends ShapeImageView2 with four separately set corner radii, read from XML or setCornerRadii.
 * Both path builders produce a clockwise rounded rectangle: borderPath, inset by 35% of the border
 * width and left empty when that width is 0, and maskPath over the full view. Each clamps the
 * radii to half the shorter side and zeroes the top corners when the parent is the image container
 * and wider than the view plus the corners, writing the results back into the fields.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.resources.StyleableRes;
import app.resources.ViewIds;

/**
 * Image view whose corner radius can be set separately for top left,
 * top right, bottom right and bottom left.
 */
public class RoundImageView extends ShapeImageView2 {

    /**
     * The path builders overwrite these with clamped or zeroed values, so after one build they
     * hold the adjusted radii until setCornerRadii sets them again.
     */
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomRightRadius;
    private float bottomLeftRadius;

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @Override
    protected void readAttributes(AttributeSet attrs) {
        super.readAttributes(attrs);
        // Without attributes all four radii stay 0, giving square corners.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.RoundImageView);
            topLeftRadius = a.getDimension(StyleableRes.RoundImageView_topLeftRadius, 0);
            topRightRadius = a.getDimension(StyleableRes.RoundImageView_topRightRadius, 0);
            bottomRightRadius = a.getDimension(StyleableRes.RoundImageView_bottomRightRadius, 0);
            bottomLeftRadius = a.getDimension(StyleableRes.RoundImageView_bottomLeftRadius, 0);
            a.recycle();
        }
    }

    @Override
    protected void buildMaskPath() {
        // Reset first, so with borderWidth 0 the border path is left empty.
        borderPath.reset();
        if (borderWidth == 0) return; // border not painted

        // inset the border path by part of the border stroke width
        float offset = borderWidth * 0.35f;

        int width = getWidth();
        int height = getHeight();

        // A radius cannot exceed half the shorter side; e.g. a 40x100 view turns 30 into 20. The
        // clamped value is stored, so a later, larger size does not bring the original radius
        // back.
        topLeftRadius = Math.min(topLeftRadius, Math.min(width, height) * 0.5f);
        topRightRadius = Math.min(topRightRadius, Math.min(width, height) * 0.5f);
        bottomRightRadius = Math.min(bottomRightRadius, Math.min(width, height) * 0.5f);
        bottomLeftRadius = Math.min(bottomLeftRadius, Math.min(width, height) * 0.5f);

        // drop the top corners when the container is wider than this view
        if (getParent() instanceof View) {
            // E.g. parent 300 wide, top radius 12, this view 200 wide: 300 - 24 = 276 > 200, so
            // both top radii become 0 and stay 0 until setCornerRadii.
            if (((View) getParent()).getId() == ViewIds.image_container &&
                    (topLeftRadius > 0 || topRightRadius > 0) &&
                    ((View) getParent()).getWidth() - 2 * Math.max(topLeftRadius, topRightRadius) > getWidth()) {
                topLeftRadius = 0;
                topRightRadius = 0;
            }
        }

        // Insets the rectangle by offset on every side; e.g. borderWidth 10 gives 3.5 px.
        RectF borderRect = new RectF(offset, offset, width - offset, height - offset);
        // Eight values, an x and a y radius per corner in the order top-left, top-right,
        // bottom-right, bottom-left, as addRoundRect expects.
        borderPath.addRoundRect(borderRect, new float[]{topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius}, Path.Direction.CW);
    }

    @Override
    protected void buildBorderPath() {
        // Unlike borderPath, this one is built even without a border and covers the full view with
        // no inset.
        maskPath.reset();

        int width = getWidth();
        int height = getHeight();

        // Same clamp and write-back as in buildMaskPath; whichever builder runs first, the other
        // ends up with the same radii.
        topLeftRadius = Math.min(topLeftRadius, Math.min(width, height) * 0.5f);
        topRightRadius = Math.min(topRightRadius, Math.min(width, height) * 0.5f);
        bottomRightRadius = Math.min(bottomRightRadius, Math.min(width, height) * 0.5f);
        bottomLeftRadius = Math.min(bottomLeftRadius, Math.min(width, height) * 0.5f);

        // drop the top corners when the container is wider than this view
        if (getParent() instanceof View) {
            if (((View) getParent()).getId() == ViewIds.image_container &&
                    (topLeftRadius > 0 || topRightRadius > 0) &&
                    ((View) getParent()).getWidth() - 2 * Math.max(topLeftRadius, topRightRadius) > getWidth()) {
                topLeftRadius = 0;
                topRightRadius = 0;
            }
        }

        RectF maskRect = new RectF(0, 0, width, height);
        maskPath.addRoundRect(maskRect, new float[]{topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius}, Path.Direction.CW);
    }

    /**
     * Only stores the values; the paths take them up the next time they are built.
     */
    public void setCornerRadii(float topleft, float topright, float bottomright, float bottomleft) {
        topLeftRadius = topleft;
        topRightRadius = topright;
        bottomRightRadius = bottomright;
        bottomLeftRadius = bottomleft;
    }
}
