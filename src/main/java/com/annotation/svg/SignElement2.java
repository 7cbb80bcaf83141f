/*
 * Draws a signature or checkbox element on a page and decides, from the app mode, the read-only
 * and checked state and the signing status held by the shared AppContext singleton, whether to
 * show its own checkbox bitmap or a separate sign element (mSvgSignElement). isSvgSignShown is the
 * switch that moveBy, nudgeHandle, getHandles, onHandleMoved, drawSelf and draw consult, so moving
 * and resizing also reach the sign element while it is shown. setChecked picks a checked or
 * unchecked image path, either circle or box depending on flag bit 0x8000, and drawImage later
 * decodes that file and draws it inside a border. The border paints are created lazily and then
 * kept, so their color and width come from the first call.
 */
package com.annotation.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import core.AppContext;
import annotation.ElementType2;
import app.resources.R;
import handles.MinHandleSize;
import util.FileNames;

public class SignElement2 extends SvgImageElement {

    /**
     * Checkbox state. It is changed through setChecked, which also swaps the image and records the
     * value in otherAttributes.
     */
    private boolean checked;
    /**
     * When true, the element is groupable and is still drawn in mode 2 even if it is not the
     * user's own sign.
     */
    private boolean readOnly;
    private Paint borderPaint;
    private Paint backgroundPaint;

    /**
     * Border paint in the element's own color, or the default border color if it has none.
     * @return the border color paint.
     */
    private Paint createBorderPaint() {
        // Built once, so the color lookup runs only on this first call. A result of -1 from
        // lookupEntityId means no entity color and selects the default border color.
        if (borderPaint == null ) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1.f * AppContext.getInstance().getBorderWidth());
            int color = lookupEntityId(getUniqueId());
            borderPaint.setColor(color == -1 ? AppContext.getInstance().getDefaultBorderColor() : color);
        }
        return borderPaint;
    }

    /**
     * Faint dark stroke used as the default border.
     * @return the default border paint.
     */
    private Paint createBackgroundPaint() {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.parseColor("#1F2126"));
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.STROKE);
            // 38 of 255 is about 15% opacity. It is set after setColor so that it replaces the
            // alpha that setColor applied.
            backgroundPaint.setAlpha(38);
            backgroundPaint.setStrokeWidth(1.f * AppContext.getInstance().getBorderWidth());
        }
        return backgroundPaint;
    }

    /**
     * Only mode 2 can report an own sign: this element's assignee must equal the current user's
     * signature by equals. A null assignee, a null signature or any other mode gives false.
     */
    private boolean isOwnSign() {
        Signature mySign ;

        if (AppContext.getInstance().getMode() == 2){
            EntityBase utask = AppContext.getInstance().getAssignee(getUniqueId()) ;
            mySign = AppContext.getInstance().getMySignature();
            if(utask == null || mySign == null || !(utask.equals(mySign))) {
                return false;
            }else {
                return true;
            }
        }

        return false;
    }

    private boolean isCircle() {
        // Tests only flag bit 0x8000. setChecked uses the same test to choose circle images, and
        // drawImage uses it to draw a circle border instead of a rounded rectangle.
        if ((getFlags() & 0x8000) == 32768) {
            return true;
        }

        return false;
    }

    private boolean isLockedForUser(){
        EntityBase utask =AppContext.getInstance().getAssignee(getUniqueId());
        // An element with no assignee is never treated as locked.
        if (utask == null){
            return false;
        }

        // A temporary Element2 is built only to ask whether this assignee's element is already
        // signed or skipped.
        Element2 element2 = new Element2();
        element2.setId(getUniqueId());
        element2.setObjectId(utask.getObjectId());

        return element2.toSignatureElement().isSigned()
                || element2.toSignatureElement().isSkipped();
    }

    /**
     * Whether the sign element is shown in place of the checkbox image.
     */
    protected boolean isSvgSignShown() {
        // Mode 1 always shows the sign element. Mode 4 shows it only for an unchecked, writable
        // PDF-form element that is neither locked nor signed. Modes 2 and 3 apply the same tests
        // without the PDF-form one, and every other mode shows the checkbox image.
        if (AppContext.getInstance().getMode() == 1){
            return true;
        }

        if (AppContext.getInstance().getMode() == 4
                && isFromPdfForm() && !isReadOnly2() && !isChecked() && !isLockedForUser()){
            boolean isOwn = !AppContext.getInstance().isSigned(getUniqueId());

            return isOwn ;
        }

        if (AppContext.getInstance().getMode() != 3
                && AppContext.getInstance().getMode() != 2){
            return false;
        }

        return !isReadOnly2() && !isChecked() && !AppContext.getInstance().isSigned(getUniqueId()) && !isLockedForUser();
    }

    @Override
    public void moveBy(float dx, float dy) {
        // The move is all or nothing. For example, a box at x=10 with width 50 on a page spanning
        // 0..100, moved by dx=45, would reach 105 and is rejected, so neither the sign element nor
        // the box moves.
        RectF rectF = new RectF(x + dx, y + dy,
                x + width + dx,
                y + height + dy);

        // Null page bounds mean there is no limit.
        if (AppContext.getInstance().getPageBounds() != null && !AppContext.getInstance().getPageBounds().contains(rectF)){
            return;
        }

        // The sign element is shifted by the same delta so it stays aligned with the box, but only
        // while it is shown.
        if (isSvgSignShown() && mSvgSignElement != null){
            mSvgSignElement.moveBy(dx, dy);
        }

        super.moveBy(dx, dy);
    }

    @Override
    public void nudgeHandle(float dx, float dy, boolean done) {
        // The final step goes through moveBy and its page-bounds check. Intermediate steps move
        // both parts directly, without that check.
        if (done) {
            moveBy(dx, dy);
            return;
        }

        if (isSvgSignShown() && mSvgSignElement != null){
            mSvgSignElement.moveBy(dx, dy);
        }

        super.moveBy(dx, dy);
    }

    @Override
    public boolean isGroupable() {
        // Only read-only elements can be grouped. getOutboxPaint also reads this.
        return isReadOnly2();
    }

    @Override
    public List<PointF> getHandles() {
        // While the sign element is shown, its handles replace this element's own handle.
        if (isSvgSignShown() &&
                mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }

        List<PointF> points = new ArrayList<>();

        // Mode 2 returns no handles, so the box cannot be resized there.
        if (AppContext.getInstance().getMode() == 2) {
            return points;
        }

        // The single resize handle sits at the top-right corner, offset 30 scaled units to the
        // right. For example, x=100, width=40 and scale 2 place it at (200, y).
        points.add(new PointF(x + width + 30 * AppContext.getInstance().getScale(), y));

        return points;
    }

    @Override
    public void onHandleMoved(float x, float y) {
        // Dragging right widens the box and dragging up heightens it. For example, with height 40
        // and the handle at y=100, dragging to y=90 gives newHeight 40+100-90=50. startY is kept
        // so the top edge can be restored if the resize is rejected.
        float startY = this.y;
        float maxY = this.y + mActualHeight;
        float newWidth = mActualWidth - mSelectedHandle.x + x;
        float newHeight = mActualHeight + mSelectedHandle.y - y;
        float minWidth = MinHandleSize.x * AppContext.getInstance().getScale();
        float minHeight = MinHandleSize.y * AppContext.getInstance().getScale();

        // newWidth only decides where the handle x is pinned; it does not set the final size.
        if (newWidth < minWidth) {
            mSelectedHandle.x = this.x + minWidth;
        } else {
            mSelectedHandle.x = x;
        }

        // The clamp keeps the bottom edge fixed at maxY and raises the top so the height is
        // exactly minHeight.
        if (newHeight < minHeight) {
            this.y = maxY - minHeight;
            newHeight = minHeight;
            mSelectedHandle.y = this.y;
        } else {
            this.y = y;
            mSelectedHandle.y = y;
        }

        // The checked box is square with side newHeight, the same size that is applied below.
        RectF rectF = new RectF( this.x, this.y,
                this.x + newHeight,
                this.y + newHeight);
        // As in moveBy, null page bounds mean no limit.
        if (AppContext.getInstance().getPageBounds() != null && !AppContext.getInstance().getPageBounds().contains(rectF)) {
            // On rejection the handle and top edge go back to where they were, and the size stays
            // unchanged.
            mSelectedHandle.x = this.x + mActualWidth;
            this.y = startY;
            mSelectedHandle.y = startY;
            return;
        }

        // The box becomes a square of side newHeight, and the handle snaps back to its right edge.
        mActualWidth = newHeight;
        mActualHeight = newHeight;
        this.width = newHeight;
        this.height = newHeight;
        mSelectedHandle.x = this.x + newHeight;
        updatePath();

        // keep the sign element in step with the resized box
        if (isSvgSignShown() && mSvgSignElement != null) {
            mSvgSignElement.setElementId(getElementId());
            mSvgSignElement.setPosX(this.x);
            mSvgSignElement.setPosY(this.y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeightValue(height);
            mSvgSignElement.updatePath();
        }
    }

    @Override
    protected Paint getOutboxPaint() {
        // The paint is created once, but its color is assigned again on every call.
        if (mOutboxPaint == null) {
        mOutboxPaint = new Paint();
        mOutboxPaint.setAntiAlias(true);
        mOutboxPaint.setStyle(Paint.Style.FILL);
        mOutboxPaint.setColor(Color.WHITE);
    }

        if(canAccess(getUniqueId()) && !isGroupable()){
            mOutboxPaint.setColor(Color.WHITE);
        } else {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        }

        return mOutboxPaint;
    }

    @Override
    public void copyFrom(SvgElement2 svgElement2) {
        // Only checked is copied beyond the base state. setChecked then rebuilds the image link
        // and the checkbox attribute from it.
        super.copyFrom(svgElement2);

        if (svgElement2 instanceof SignElement2){
            SignElement2 addRolesViewModel = (SignElement2)svgElement2;
            setChecked(addRolesViewModel.checked);
        }
    }

    @Override
    protected void drawImage(Canvas canvas, boolean fill, Paint paint) {
        if (canvas == null) {
            return;
        }

        // In mode 2, another user's writable sign is not drawn at all. drawSelf applies the same
        // test.
        if (AppContext.getInstance().getMode() == 2
                && !isOwnSign()
                && !isReadOnly2()) {
            return;
        }

        // A missing link or missing file triggers refresh on this element and on its parent before
        // the file is checked again. If the file is still absent, nothing is drawn.
        if (localLink == null || !fileExists(localLink)) {
            refresh();
            if (getParent() != null) {
                getParent().refresh();
            }
        }
        if (!fileExists(localLink) && !fileExists(localLink)) {
            return;
        }

        // Paired with restore at the end, so the translate and rotate below do not carry over to
        // later drawing.
        canvas.save();
        Bitmap bitmap = null;
        if (localLink != null) {
            // A cached bitmap is reused unless it has been recycled. Otherwise the file is decoded
            // again.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(localLink);
            }

            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect desc;

                // Coordinates are taken relative to the center because the canvas is translated
                // there below. For example, x=100, width 40 and center x 120 give left -20 and
                // right 20.
                if (mKeepRatio) {
                    desc = new Rect((int) (mActualX - getCenter().x), (int) (mActualY - getCenter().y),
                            (int) mActualWidth + (int) (mActualX - getCenter().x),
                            (int) mActualHeight + (int) (mActualY - getCenter().y));
                } else {
                    desc = new Rect((int) (x - getCenter().x), (int) (y - getCenter().y),
                            (int) getWidth() + (int) (x - getCenter().x),
                            (int) getHeight() + (int) (y - getCenter().y));

                }

                // rotate to get the current rotate desc.
                canvas.translate(getCenter().x,getCenter().y);
                canvas.rotate(getRotation());

                // Inset, in pixels, applied on each side between the border and the bitmap.
                int spaceLength = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.svg_sign_image_space_length);
                int cornerRadius = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.svg_corner_radius_default);
                // Only the fill pass paints the background rectangle and a border.
                if (fill) {
                    canvas.drawRect(desc.left, desc.top, desc.right, desc.bottom, paint);
                    // draw the eclipse or rect.
                    if (AppContext.getInstance().getMode() == 4) {
                        // create the rect.
                        RectF rectF = new RectF(desc.left, desc.top, desc.right, desc.bottom);

                        if (createStrokePaint() != null
                                && mDrawBorder) {
                            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, createStrokePaint());
                        } else {
                            if (isChecked()) {
                                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, createBorderPaint());
                            }

                        }
                    } else {
                        Paint borderPaint;
                        // Outside mode 4, the stroke paint wins when borders are enabled.
                        // Otherwise the element's own signed sign gets the colored border and
                        // everything else gets the faint one.
                        if (createStrokePaint() != null
                                && mDrawBorder) {
                            borderPaint = createStrokePaint();
                        } else {
                            // own signature
                            if (AppContext.getInstance().isSigned(getUniqueId())
                                    && isOwnSign()) {
                                borderPaint = createBorderPaint();
                            } else {
                                borderPaint = createBackgroundPaint();
                            }
                        }

                        if (isCircle()){
                            // The radius is half the width, so the height of desc does not affect
                            // the circle.
                            canvas.drawCircle(desc.left + desc.width()/2.f,
                                    desc.top + desc.height()/2.f,
                                    desc.width()/2.f,
                                    borderPaint);
                        } else {
                            // create the rect.
                            RectF rectF = new RectF(desc.left, desc.top, desc.right, desc.bottom);
                            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, borderPaint);
                        }

                    }
                }

                // The bitmap is inset by spaceLength. For example, desc 0..40 with spaceLength 4
                // draws into 4..36.
                canvas.drawBitmap(bitmap, src,
                        new Rect(desc.left + spaceLength,
                                desc.top + spaceLength,
                                desc.right - spaceLength,
                                desc.bottom - spaceLength), mPaint);

                // A decoded bitmap is kept only while selected. Otherwise it is recycled after
                // drawing. The cached bitmap is never recycled here.
                if (isSelected2() && cachedBitmap != bitmap) {
                    cachedBitmap = bitmap;
                }

                // A freshly decoded bitmap that was not cached is recycled right after drawing, to
                // free its memory.
                if (cachedBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        canvas.restore();
    }

    @Override
    protected Paint createStrokePaint() {
        return super.createStrokePaint();
    }

    @Override
    public void drawSelf(Canvas canvas) {
        if (AppContext.getInstance().getMode() == 2
                && !isOwnSign()
                && !isReadOnly2()) {
            return ;
        }

        if (isSvgSignShown()){
            // onUpdate is called lazily to create the sign element before the first draw.
            if (mSvgSignElement == null){
                onUpdate();
            }

            mSvgSignElement.drawSelf(canvas);
        } else {
            super.drawSelf(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Turns borders on so that drawImage uses the stroke paint when one exists. drawSelf
        // leaves this flag untouched.
        mDrawBorder = true;
        if (isSvgSignShown()){
            if (mSvgSignElement == null){
                onUpdate();
            }

            mSvgSignElement.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public int getDrawOrder() {
        return 100;
    }

    @Override
    public ElementType2 getSignatureType(){
        return ElementType2.Sign;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isReadOnly2() {
        return readOnly;
    }

    /**
     * The element is deselected recursively, its image is swapped, and then it is selected
     * recursively, so it always ends up selected whatever its previous state.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;

        setSelectedRecursive(false);

        String localLinkV;

        if ((getFlags() & 0x8000) == 32768) {
            if (checked){
                localLinkV = AppContext.getInstance().getCheckedCirclePath();
            } else {
                localLinkV = AppContext.getInstance().getUncheckedCirclePath();
            }
        } else {
            if (checked){
                localLinkV = AppContext.getInstance().getCheckedBoxPath();
            } else {
                localLinkV = AppContext.getInstance().getUncheckedBoxPath();
            }
        }

        setLocalLink(localLinkV);
        // href holds the file name derived from the chosen image path.
        setHref(FileNames.toFileName(localLinkV));

        setSelectedRecursive(true);

        // The attribute map is created on first use. The value is stored as "1" or "0".
        if (otherAttributes == null){
            otherAttributes = new HashMap<>();
        }

        otherAttributes.put("sign-checkbox-value",checked ? "1" : "0");
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
