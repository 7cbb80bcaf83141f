package com.annotation.svg;

import android.graphics.RectF;

import core.AppContext;
import app.util2.StringUtils;

/**
 * Signature element whose size follows the handle while its width-to-height ratio stays fixed.
 */
public class SvgRatioElement extends SignElement {

    @Override
    public void onHandleMoved(float x, float y) {
        float fixedY = this.y;
        float fixedX = mActualWidth;
        float ratio = mActualWidth / mActualHeight;
        float bottom = fixedY + mActualHeight;
        float newWidth = fixedX - this.mSelectedHandle.x + x;
        float newHeight = mActualHeight + mSelectedHandle.y - y;

        // A scaleFactor of exactly 1 counts as unset, so the app-wide scale is used instead.
        float scaleRatio = scaleFactor;
        if (scaleRatio == 1) {
            scaleRatio = AppContext.getInstance().getScale();
        }
        final float minWidth = 35 * scaleRatio;
        final float maxWidth = 152 * scaleRatio;

        // This only places the handle. The width is recomputed from the height below, and the
        // handle moves again once the size is accepted.
        if (newWidth < minWidth) {
            mSelectedHandle.x = this.x + minWidth;
        } else if (newWidth > maxWidth) {
            mSelectedHandle.x = this.x + maxWidth;
        } else {
            mSelectedHandle.x = x;
        }

        // The height is held to 35..152 times the scale with the bottom edge fixed. With ratio 2
        // and height 60, the width becomes 120.
        if (newHeight < minWidth) {

            //If the height is too small, need to make its bottom aligned with the fixed point
            this.y = bottom - minWidth;
            mSelectedHandle.y = this.y;
            newHeight = minWidth;

        } else if (newHeight > maxWidth) {

            //If the height is too big, need to make its bottom aligned with the fixed point
            this.y = bottom - maxWidth;
            mSelectedHandle.y = this.y;
            newHeight = maxWidth;

        } else {

            this.y = y;
            mSelectedHandle.y = y;
        }

        newWidth = newHeight * ratio;

        final RectF newRect = new RectF(this.x, this.y, this.x + newWidth, this.y + newHeight);

        // A rect outside the page undoes the handle and top edge and leaves the size as it was.
        if (AppContext.getInstance().getPageBounds() != null && !AppContext.getInstance().getPageBounds().contains(newRect)) {
            mSelectedHandle.x = this.x + this.mActualWidth;
            this.y = fixedY;
            mSelectedHandle.y = fixedY;
            return;
        }

        // This must run before mActualWidth is overwritten, because the factor is new width over
        // old width.
        resizeScale *= newWidth / mActualWidth;

        this.mActualWidth = newWidth;
        this.mActualHeight = newHeight;

        this.width = newWidth;
        this.height = newHeight;

        mSelectedHandle.x = this.x + newWidth;
        updatePath();

        if (shouldUseSvgSign()) {
            if (mSvgSignElement != null) {
                mSvgSignElement.setPosX(this.x);
                mSvgSignElement.setPosY(this.y);
                mSvgSignElement.setWidth(width);
                mSvgSignElement.setHeightValue(height);
                mSvgSignElement.updatePath();
            }
        }
    }

    /**
     * Decide whether to display SVG content
     */
    @Override protected boolean shouldUseSvgSign() {
        // Mode 1 always uses SVG content. Otherwise it is used only when the image link is
        // null, empty or the literal "null".
        if (AppContext.getInstance().getMode() == 1)
            return true;

        return !StringUtils.isNullOrEmpty(getHref()) && !getHref().equals("null")? false : true;
    }

    public int getDefaultSize() {
        return 120;
    }
}
