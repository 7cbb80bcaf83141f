/*
 * Draws a signature either as a placeholder view or as an image, choosing by the show mode in
 * AppContext and by whether an image href is set. When shouldUseSvgSign holds, moves, handles,
 * bounds and drawing go to the TextShapeView in mSvgSignElement. Otherwise the base image path is
 * used, with a single top-right resize handle except in show mode 2. Moves and resizes are dropped
 * when the new rectangle would leave the page bounds, and resizing keeps the left and bottom edges
 * fixed.
 */
package com.annotation.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import core.AppContext;
import annotation.ElementType2;
import handles.MinHandleSize;
import app.util2.StringUtils;

public class SignElement extends ImageElement {
    private final static String LOG_TAG = "SvgSignSignatureElement";
    protected float resizeScale = 1.0f;

    public SignElement() {
        super();
        // Signatures always keep their aspect ratio.
        mKeepRatio = true;
    }

    private boolean isOwnSignature() {
        // Ownership is checked only in show mode 2, by comparing the owner of this element's
        // unique id with the current signature.
        if (AppContext.getInstance().getShowMode() == 2) {
            EntityBase owner = AppContext.getInstance().getOwner(getUniqueId());
            Signature sign = AppContext.getInstance().getSignature();
            if (owner != null && sign != null && owner.equals(sign)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // The moved rectangle uses width and height, and the whole move is dropped if it would not
        // fit inside the page bounds.
        RectF newRF = new RectF(x + dx, y + dy, x + dx + width, y + dy + height);
        if (AppContext.getInstance().getPageBounds() != null
                && !AppContext.getInstance().getPageBounds().contains(newRF)) {
            return;
        }

        if (this.shouldUseSvgSign()) {
            if (this.mSvgSignElement != null) {
                this.mSvgSignElement.moveBy(dx, dy);
            }
        }

        super.moveBy(dx, dy);
    }

    @Override
    public void nudgeHandle(float dx, float dy, boolean isEnd) {
        // The end nudge goes through moveBy and its page-bounds check. The other nudge moves
        // without that check.
        if (isEnd) {
            moveBy(dx, dy);
        } else if (!isEnd) {
            if (this.shouldUseSvgSign()) {
                if (this.mSvgSignElement != null) {
                    this.mSvgSignElement.moveBy(dx, dy);
                }
            }
            super.moveBy(dx, dy);
        }
    }

    @Override
    public List<PointF> getHandles() {
        if (this.shouldUseSvgSign()) {
            if (this.mSvgSignElement != null) {
                return this.mSvgSignElement.getHandles();
            }
        }
        List<PointF> handles = new ArrayList<>();

        // No resize handle in show mode 2; otherwise there is one handle at the top-right corner
        // of the drawn image.
        if (AppContext.getInstance().getShowMode() == 2) {
            return handles;
        }
        PointF hd = new PointF(mActualX + mActualWidth, mActualY);
        handles.add(hd);
        return handles;
    }

    @Override
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint();
            mOutboxPaint.setAntiAlias(true);
            mOutboxPaint.setStyle(Paint.Style.FILL);
        }

        // White for accessible signatures that have an image, grey for inaccessible ones. An
        // accessible element without an image keeps the paint's current colour.
        if (canAccess(this.getUniqueId()) && isGroupable()) {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        } else if (!canAccess(this.getUniqueId())) {
            mOutboxPaint.setColor(Color.parseColor("#969699"));
        }

        return mOutboxPaint;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Sign;
    }

    @Override
    public boolean isGroupable() {
        // The literal string null counts as no image.
        return !TextUtils.isEmpty(getHref()) && !getHref().equals("null");
    }

    @Override
    public RectF getBounds() {
        if (this.shouldUseSvgSign()) {
            if (this.mSvgSignElement != null) {
                return this.mSvgSignElement.getBounds();
            }
        }

        // Uses the drawn size kept by fitBitmap and moveSelectedHandle.
        return new RectF(x, y, x + mActualWidth, y + mActualHeight);
    }

    @Override
    protected void fitBitmap(Bitmap bitmap) {
        float scale;

        // Height drives the scale, so the image fills the element's height and its width follows
        // the bitmap ratio. For example, height 60 and a 200x100 bitmap give 120x60.
        scale = height / bitmap.getHeight();

        // vertical is 1:1, allow horizontal to grow if needed
        mActualWidth = bitmap.getWidth() * scale;
        mActualHeight = bitmap.getHeight() * scale;

        // update origin
        mActualX = x;
        mActualY = y;
    }

    @Override
    public void moveSelectedHandle(float adjX, float adjY) {
        float origY = y;
        float actualH = mActualHeight;
        float actualW = mActualWidth;
        float aspectRatio = actualW / actualH;
        float minHandleDim;

        // The dragged handle is the top-right corner. The left edge and the bottom (fixedY) stay
        // put; dragging right widens and dragging up makes it taller.
        float fixedY = origY + actualH;
        float newW = actualW - mSelectedHandle.x + adjX;
        float newH = actualH + mSelectedHandle.y - adjY;

        minHandleDim = MinHandleSize.x * AppContext.getInstance().getScale();
        if (newW < minHandleDim) {
            mSelectedHandle.x = x + minHandleDim;
            newW = minHandleDim;
        } else {
            mSelectedHandle.x = adjX;
        }

        minHandleDim = MinHandleSize.y * AppContext.getInstance().getScale();
        if (newH < minHandleDim) {
            // When clamped, y moves so the bottom edge stays at fixedY.
            mSelectedHandle.y = y = fixedY - minHandleDim;
            newH = minHandleDim;
        } else {
            y = adjY;
            mSelectedHandle.y = adjY;
        }
        // In show mode 4 the width follows the height at the old ratio, so 120x60 dragged to
        // height 70 becomes 140 wide.
        if (AppContext.getInstance().getShowMode() == 4) {
            newW = newH * aspectRatio;
        }
        RectF newRF = new RectF(x, y, x + newW, y + newH);
        if (AppContext.getInstance().getPageBounds() != null
                && !AppContext.getInstance().getPageBounds().contains(newRF)) {
            // A resize that would leave the page restores y and puts the handle back at the old
            // top-right corner, with the sizes unchanged.
            y = origY;
            mSelectedHandle.x = x + mActualWidth;
            mSelectedHandle.y = y;
        } else {
            // Must be computed before mActualWidth is overwritten; going from 120 to 140
            // multiplies resizeScale by about 1.167.
            this.resizeScale *= newW / this.mActualWidth;

            mActualWidth = newW;
            mActualHeight = newH;

            this.width = newW;
            this.height = newH;
            mSelectedHandle.x = x + newW;

            updatePath();

            // The placeholder view is kept in the same rectangle as the image.
            if (this.shouldUseSvgSign()) {
                if (this.mSvgSignElement != null) {
                    this.mSvgSignElement.setPosX(x);
                    this.mSvgSignElement.setPosY(y);
                    this.mSvgSignElement.setWidth(this.width);
                    this.mSvgSignElement.setHeightValue(this.height);
                    this.mSvgSignElement.updatePath();
                }
            }
        }
    }

    @Override
    public void copyFrom(SvgElement2 src) {
        super.copyFrom(src);
        // Set again so ratio locking holds whatever super.copyFrom assigned.
        this.mKeepRatio = true;
        if (src.mSvgSignElement != null) {
            try {
                this.mSvgSignElement = (TextShapeView) src.mSvgSignElement.clone();
            } catch (CloneNotSupportedException e) {
                // If cloning fails, the error is logged and this element keeps its existing
                // placeholder.
                Log.e(LOG_TAG, "Error when clone element", e);
            }
        }
    }

    @Override
    public void drawSelf(Canvas canvas) {
        if (this.shouldUseSvgSign()) {
            if (this.mSvgSignElement == null) {
                // onUpdate runs first when no placeholder exists yet, before the placeholder is
                // drawn below.
                onUpdate();
            }
            // On signature mode, just show user's signature
            if (AppContext.getInstance().getShowMode() == 2 && !isOwnSignature()) {
                return;
            }

            this.mSvgSignElement.drawSelf(canvas);
        } else {
            if (AppContext.getInstance().getShowMode() == 2) {
                if (isOwnSignature()) {
                    mDrawDoneBorder = true;
                }
            } else if (AppContext.getInstance().getShowMode() == 4) {
                mDrawDoneBorder = true;
            }
            super.drawSelf(canvas);
        }
    }

    /**
     * Mode 1 always uses the placeholder; modes 2 and 3 use it only when there is no image href.
     */
    protected boolean shouldUseSvgSign() {
        if (AppContext.getInstance().getShowMode() == 1) {
            return true;
        }

        return (AppContext.getInstance().getShowMode() == 3 || AppContext.getInstance().getShowMode() == 2)
                && (StringUtils.isNullOrEmpty(this.getHref()) || this.getHref().equals("null"));
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.shouldUseSvgSign()) {
            // The placeholder is drawn in the default image colour, while the image path draws a
            // border and the handles.
            this.mSvgSignElement.setPreferredColor(SvgImageElement.defaultColor);
            this.mSvgSignElement.draw(canvas);
        } else {
            mDrawBorder = true;
            super.draw(canvas);
            drawHandles(canvas);
        }
    }

    @Override
    public int getDrawOrder() {
        return 60;
    }
}
