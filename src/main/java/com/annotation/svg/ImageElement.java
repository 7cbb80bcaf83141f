/*
 * Draws an image element by decoding its local file into a bitmap on every draw, placing it around
 * the element's center with the element's rotation, and recycling the bitmap afterwards. Behind
 * the image it can paint a background rectangle, a stroked rounded border and a separate "done"
 * border, each as a rounded rectangle of the same shape. The done-border paint is built once and
 * coloured from lookupEntityId, with a fallback to the app default colour. Handles are drawn as
 * bitmap icons instead of the base class's circles, and not at all in mode 3.
 */
package com.annotation.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import annotation.ElementType2;
import core.AppContext;
import app.resources.R;
import resources.Drawables;

import java.util.List;

public class ImageElement extends SvgImageElement {
    protected boolean mDrawDoneBorder = false;
    private Paint doneBorderPaint;

    /**
     * Built lazily and then cached, so the stroke width and colour are fixed at first use; the -1
     * result of lookupEntityId means no signature was found for this element's unique id.
     */
    private Paint getDoneBorderPaint() {
        if (doneBorderPaint == null) {
            doneBorderPaint = new Paint();
            doneBorderPaint.setAntiAlias(true);
            doneBorderPaint.setAlpha(0);
            doneBorderPaint.setStyle(Paint.Style.STROKE);
            doneBorderPaint.setStrokeWidth(1.0f * AppContext.getInstance().getBorderWidth());
            int color = lookupEntityId(this.getUniqueId());
            // Paint.setColor replaces the whole ARGB value, so the alpha set above is overwritten
            // by the alpha of this colour.
            doneBorderPaint.setColor(color == -1 ? AppContext.getInstance().getDefaultColor() : color);
        }
        return doneBorderPaint;
    }

    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.Signature;
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        if (AppContext.getInstance().getMode() == 3) { // readonly
            return;
        }
        // The icon is decoded again for each handle, and offsetting by half its size centers it on
        // the handle point, e.g. a 48x48 icon at (100,100) is drawn from (76,76).
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                Bitmap b = BitmapFactory.decodeResource(AppContext.getInstance().getResources(), Drawables.handleIcon);
                canvas.drawBitmap(b, handle.x - b.getWidth() / 2, handle.y - b.getHeight() / 2, new Paint());
            }
        }
    }

    @Override
    public int getTypeCode() {
        return 30;
    }

    @Override
    protected Paint getOutboxPaint() {
        return getBackgroundPaint();
    }

    @Override
    public void drawImage(Canvas canvas, boolean draw, Paint bgPaint) {
        if (canvas == null) {
            return;
        }
        // A missing or vanished file triggers a path refresh of this element and its parent before
        // the file is checked again; both early returns come before canvas.save(), so save and
        // restore stay paired.
        if (localLink == null || !fileExists(localLink)) {
            refresh();
            if (getParent() != null) {
                getParent().refresh();
            }
        }
        if (!fileExists(localLink)) { // no file, abort reading.
            return;
        }
        canvas.save();
        Bitmap bitmap = null;
        if (localLink != null) {
            bitmap = BitmapFactory.decodeFile(localLink);
            if (bitmap != null) {
                int curWidth = bitmap.getWidth();
                int curHeight = bitmap.getHeight();
                Rect srcRect = new Rect(0, 0, curWidth, curHeight);
                Rect destRect;
                // Coordinates are made relative to the center because the canvas is translated to
                // the center and rotated below, so rotation pivots on the center; e.g. x=100,
                // center.x=150, width=100 gives left=-50, right=50.
                if (mKeepRatio) {
                    destRect = new Rect((int) (mActualX - getCenter().x), (int) (mActualY - getCenter().y), (int) mActualWidth + (int) (mActualX - getCenter().x), (int) mActualHeight
                            + (int) (mActualY - getCenter().y));
                } else {
                    destRect = new Rect((int) (x - getCenter().x), (int) (y - getCenter().y), (int) getWidth() + (int) (x - getCenter().x), (int) getHeight() + (int) (y - getCenter().y));
                }
                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());
                // Corner radius in pixels taken from the dimension resource, shared by all three
                // rounded rectangles.
                int round = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.svg_corner_radius_default);
                RectF rect = new RectF(destRect.left, destRect.top, destRect.right, destRect.bottom);
                if (draw) {
                    // Sets the caller's paint alpha to 0, and that change stays on the passed-in
                    // paint after this call.
                    bgPaint.setAlpha(0);
                    if (AppContext.getInstance().getMode() == 4) {
                        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, bgPaint);
                    } else {
                        canvas.drawRect(destRect.left, destRect.top, destRect.right, destRect.bottom, bgPaint);
                    }
                    // createStrokePaint builds a new Paint on every call and returns null when no
                    // stroke colour is set, so the border needs both a stroke colour and
                    // mDrawBorder.
                    if (createStrokePaint() != null) {
                        if (mDrawBorder) {
                            if (AppContext.getInstance().getMode() == 4) {
                                canvas.drawRoundRect(rect, round, round, createStrokePaint());
                            } else {
                                RectF rectF = new RectF(destRect.left, destRect.top, destRect.right, destRect.bottom);
                                canvas.drawRoundRect(rectF, round, round, createStrokePaint());
                            }
                        }
                    }
                }
                // The done border is drawn whether or not draw is set, unlike the background and
                // the stroke border.
                if (getDoneBorderPaint() != null) {
                    if (mDrawDoneBorder) {
                        if (AppContext.getInstance().getMode() == 4) {
                            canvas.drawRoundRect(rect, round, round, getDoneBorderPaint());
                        } else {
                            RectF rectF = new RectF(destRect);
                            canvas.drawRoundRect(rectF, round, round, getDoneBorderPaint());
                        }
                    }
                }
                // The image is drawn last so it sits on top of the background and borders; since
                // the bitmap is decoded fresh on each call, it is recycled right away.
                canvas.drawBitmap(bitmap, srcRect, destRect, mPaint);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        canvas.restore();
    }
}
