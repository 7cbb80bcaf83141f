/*
 * Implements a text field annotation that either draws itself as text in a rounded border or hands
 * drawing, bounds, handles and movement to mSvgSignElement. isSignMode picks the branch from the
 * AppContext mode, the element's text, ownership, visibility and signed or pending state. In
 * non-sign mode, draw paints any border and then calls drawText with afterTextDrawn true, whereas
 * drawSelf runs only the pre-text pass. autoSize, resizeWidth and onHandleMoved grow the box to
 * fit its text, and cachedWidth and cachedHeight act as a floor until scale clears them. Moves and
 * resizes are checked against the page bounds and mirrored onto the sign element.
 */
package com.annotation.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Signature;

import core.AppContext;
import annotation.ElementType2;
import app.resources.R;
import template.TemplateResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SvgTextElement2 extends com.annotation.svg.SvgTextElement {

    /**
     * Public and not final, so reassigning it changes the stroke colour and the sign element's
     * preferred colour for every instance.
     */
    public static int DEFAULT_COLOR = Color.parseColor("#5392FF");

    /**
     * Zero means no baseline yet; autoSize and resizeWidth capture the current size the first time
     * they run, and scale resets both to zero so the floor is taken again at the new scale.
     */
    private float cachedWidth;
    private float cachedHeight;

    /**
     * Unscaled minimums; onHandleMoved multiplies them by scaleFactor, so at scaleFactor 2 the box
     * cannot shrink below 80 by 20.
     */
    protected float MIN_WIDTH = 40.0f;
    protected float MIN_HEIGHT = 10.0f;

    /**
     * Created once by getBorderPaint, so its colour is fixed from the first lookup.
     */
    private Paint borderPaint;

    /**
     * The single-line flag is set here, before any measuring, because it depends on the AppContext
     * mode.
     */
    public SvgTextElement2() {
        mBackgroundRound = 5;
        updateSingleLineFlag();

        // default font is sans-serif
        setFontFamily("sans-serif");
    }

    /**
     * Relies on onUpdate to supply mSvgSignElement when it is missing; the preferred colour is
     * reapplied on every draw.
     */
    private void drawSignElement(Canvas canvas) {
        if (mSvgSignElement == null) {
            onUpdate();
        }
        mSvgSignElement.setPreferredColor(DEFAULT_COLOR);
        mSvgSignElement.draw(canvas);
    }

    /**
     * Borders are drawn only in the pre-text pass: always in mode 4, and in mode 2 only for the
     * owner when the element is not visible. Signature fields get a white fill under the border.
     * Both passes end in super.drawText with the same flag.
     */
    private void drawBorderAndBackground(Canvas canvas, boolean afterTextDrawn) {
        final Resources resources = AppContext.getInstance().getResources();
        final int backgroundRadius = resources.getDimensionPixelSize(R.dimen.second);

        if (!afterTextDrawn) { // before text drawn, draw the backgound and border if needed
            boolean isSignField = isSignatureField();
            Paint bgPaint = null;
            if (isSignField) {
                bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setAntiAlias(true);
            }

            if (AppContext.getInstance().getMode() == 4) {
                drawRoundBorder(canvas, isSignField, backgroundRadius, bgPaint);
            } else if (AppContext.getInstance().getMode() == 2 && isCurrentUserOwner() && !isVisible()) {
                // draw a default rect when the text field is the owner's and not visible.
                if (!TextUtils.isEmpty(getText())) {
                    // Resizing before the border is drawn makes the border match the grown text
                    // box.
                    autoSize();
                }
                drawRoundBorder(canvas, isSignField, backgroundRadius, bgPaint);
            }
        }

        super.drawText(canvas, afterTextDrawn);
    }

    /**
     * The fill goes first so the border stroke is painted over it, both using the same bounds and
     * corner radius.
     */
    private void drawRoundBorder(Canvas canvas, boolean isSignField, int backgroundRadius, Paint bgPaint) {
        if (isSignField) {
            canvas.drawRoundRect(getBounds(), backgroundRadius, backgroundRadius, bgPaint);
        }
        canvas.drawRoundRect(getBounds(), backgroundRadius, backgroundRadius, getBorderPaint());
    }

    private String trimNbsp(String str) {
        if (!TextUtils.isEmpty(str)) {
            Pattern p_nbsp = Pattern.compile("(^\\u00A0+)|(\\u00A0*$)");
            Matcher m_nbsp = p_nbsp.matcher(str);
            String after = m_nbsp.replaceAll("");
            return after.trim();
        }
        return str;
    }

    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Stroke width follows the stroke scale current at first creation, because the paint
            // is cached afterwards.
            borderPaint.setStrokeWidth(AppContext.getInstance().getStrokeScale() * 1.0f);
            int color = lookupEntityId(getUniqueId());
            // A lookup result of -1 falls back to the application default colour.
            if (color == -1) {
                color = AppContext.getInstance().getDefaultColor();
            }

            borderPaint.setColor(color);
        }
        return borderPaint;
    }

    /**
     * True only in mode 2 when both the owner entity and the current user exist and the owner
     * equals the current user's Signature; every other mode answers false.
     */
    private boolean isCurrentUserOwner() {
        if (AppContext.getInstance().getMode() == 2) {
            EntityBase ownerEntity = AppContext.getInstance().getOwner(getUniqueId());
            Signature userSignature = AppContext.getInstance().getCurrentUser();

            if (ownerEntity != null && userSignature != null && ownerEntity.equals(userSignature)) return true;
            return false;
        } else {
            return false;
        }
    }

    private boolean hasPendingSign() {
        // A field with no owner never has a pending sign. Otherwise a temporary Element2 answers
        // whether the signature element is signed or skipped.
        EntityBase owner = AppContext.getInstance().getOwner(getUniqueId());
        if (owner == null) return false;

        // The temporary element carries only this field's unique id and the owner's object id,
        // which is what the signed and skipped checks read.
        Element2 element = new Element2();
        element.setId(getUniqueId());
        element.setObjectId(owner.getObjectId());

        if (element.toSignatureElement().isSigned() || element.toSignatureElement().isSkipped()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The whole move is rejected when the moved box would leave the page bounds; there is no
     * partial clamp, so a move 10 units past the edge does nothing at all.
     */
    @Override
    public void moveBy(float dx, float dy) {
        final RectF newSelectRect = new RectF(posX + dx, posY + dy, posX + width + dx, posY + height + dy);
        if (AppContext.getInstance().getPageBounds() != null && !AppContext.getInstance().getPageBounds().contains(newSelectRect)) return;

        if (isSignMode() && mSvgSignElement != null) {
            mSvgSignElement.moveBy(dx, dy);
        }
        super.moveBy(dx, dy);
    }

    /**
     * With snap the move goes through the bounds-checked moveBy; without snap it calls
     * super.moveBy directly, so the page-bounds check here is not applied.
     */
    @Override
    public void nudgeHandle(final float distX, final float distY, final boolean snap) {
        if (snap) {
            moveBy(distX, distY);
        } else {
            if (isSignMode() && mSvgSignElement != null) {
                mSvgSignElement.moveBy(distX, distY);
            }
            super.moveBy(distX, distY);
        }
    }

    /**
     * Sign mode uses the sign element's handles; mode 2 offers none; otherwise there is a single
     * handle at the top-right corner, which onHandleMoved treats as the dragged point.
     */
    @Override
    public List<PointF> getHandles() {
        if (isSignMode() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }

        List<PointF> points = new ArrayList<>();

        if (AppContext.getInstance().getMode() == 2) {
            return points;
        } else {
            points.add(new PointF(posX + width, posY));
            return points;
        }
    }

    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.Sign;
    }

    /**
     * The width never drops below the cached baseline: with cachedWidth 100, resizeWidth(80) gives
     * 100 and resizeWidth(120) gives 120.
     */
    public void resizeWidth(float width) {
        float actualWidth = width;

        if (cachedWidth == 0) cachedWidth = getWidth();

        // not allowed to shrink below the cached width
        if (actualWidth > cachedWidth) {
            this.setWidth(actualWidth);
        } else {
            this.setWidth(cachedWidth);
        }

        updatePath();
    }

    /**
     * Fields from PDF forms keep their size. Single-line text outside mode 1 changes width;
     * everything else changes height using measureTextHeight in mode 1 and measureContentHeight
     * otherwise. The cached sizes are the lower limit in both cases.
     */
    public void autoSize() {
        if (isFromPdfForm()) {
            return;
        }

        initTextPaint();
        updateSingleLineFlag();

        if (cachedWidth == 0) cachedWidth = getWidth();
        if (cachedHeight == 0) cachedHeight = getHeight2();

        if (mSingleLine && AppContext.getInstance().getMode() != 1) {
            // The cast truncates before the padding is added: cachedWidth 100 and a measured 130.7
            // give a width of 140.
            float textWidth = (int) mTextPaint.measureText(getText());

            // only text can be extended, not allowed to shorten
            if (textWidth > cachedWidth) {
                this.setWidth(textWidth + 10);
            } else {
                this.setWidth(cachedWidth);
            }
        } else {
            float textHeight;
            if (AppContext.getInstance().getMode() == 1) {
                textHeight = measureTextHeight();
            } else {
                textHeight = measureContentHeight();
            }

            if (textHeight > cachedHeight) {
                this.setHeightValue(textHeight);
            } else {
                this.setHeightValue(cachedHeight);
            }
        }

        updatePath();
    }

    /**
     * The flag is refreshed first because the mode may have changed since the last draw.
     */
    @Override
    public void drawText(Canvas canvas, boolean afterTextDrawn) {
        updateSingleLineFlag();

        if (isSignMode()) {
            if (mSvgSignElement == null) {
                onUpdate();
            }

            // In mode 2 only the owner sees the signature placeholder; others get nothing, not
            // even a border.
            if (AppContext.getInstance().getMode() == 2 && !isCurrentUserOwner()) {
                // Don't draw anything, including round rect.
                return;
            }

            mSvgSignElement.drawSelf(canvas);
        } else {
            drawBorderAndBackground(canvas, afterTextDrawn);
        }
    }

    /**
     * Width and colour are reapplied on every call so a changed stroke scale takes effect, unlike
     * the cached border paint.
     */
    @Override
    protected Paint createStrokePaint() {
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(AppContext.getInstance().getStrokeScale() * 1.0f);
            mStrokePaint.setColor(DEFAULT_COLOR);
        }

        mStrokePaint.setStrokeWidth(AppContext.getInstance().getStrokeScale() * 1.0f);
        mStrokePaint.setColor(DEFAULT_COLOR);

        return mStrokePaint;
    }

    @Override
    protected float getTextSize() {
        if (isFromPdfForm()) {
            if (mTextPaint == null)
                initTextPaint();

            // Works in unscaled units and steps down by one until the text fits, measuring width
            // when auto-ellipsizing and content height otherwise. With scaleFactor 2 and an
            // effective size of 24 it tries 12, then 11, and so on. A start of 6.5 that overflows
            // drops to 5.5, which the clamp raises to 6. The result is stored through setFontSize.
            float textsize = getEffectiveFontSize() / scaleFactor;
            final float MIN_TEXT_SIZE = 6.0f;
            while (textsize > MIN_TEXT_SIZE) {
                mTextPaint.setTextSize(textsize * scaleFactor);
                if (isAutoEllipsize() ?
                        mTextPaint.measureText(getText()) > width :
                        measureContentHeight() > height) {
                    textsize--;
                } else {
                    break;
                }
            }

            if (textsize < MIN_TEXT_SIZE) textsize = MIN_TEXT_SIZE;
            setFontSize(textsize * scaleFactor);
            return textsize * scaleFactor;
        } else {
            // Outside form fields in mode 2, a font taller than the box is cut to three quarters
            // of the height: height 20 and fontSize 30 give 15. The reduced size is stored.
            if (fontSize > this.height && AppContext.getInstance().getMode() == 2) {
                // adjust text size for signature text
                float adjustedSize = this.height * 0.75f;
                setFontSize(adjustedSize);
            }

            return super.getTextSize();
        }
    }

    /**
     * Modes 0 and 1 see the raw text. Empty text or the literal "null" is replaced by the template
     * resolved for this element, and any other text is trimmed of NBSP and whitespace.
     */
    @Override
    public String getText() {
        if (AppContext.getInstance().getMode() == 1 || AppContext.getInstance().getMode() == 0) {
            // return the original text in SVG.
            return super.getText();
        }

        if (TextUtils.isEmpty(text) || text.equals("null")) {
            // use template text when the text is empty,
            // trim the beginning and trailing spaces and non-breaking spaces
            return trimNbsp(TemplateResolver.resolve(getElementId(), text, getUniqueId()));
        }

        return trimNbsp(super.getText());
    }

    /**
     * Single line in mode 1 or when isEditable2 holds; otherwise it follows auto-ellipsize.
     */
    void updateSingleLineFlag() {
        if (AppContext.getInstance().getMode() == 1) {
            this.mSingleLine = true;
        } else if (isEditable2()) {
            this.mSingleLine = true;
        } else {
            this.mSingleLine = isAutoEllipsize();
        }
    }

    /**
     * Mode 1 always uses the sign element; mode 3 uses it unless a sign is pending. Mode 2 uses it
     * only for empty text on an invisible element, and never for a form field already signed or
     * pending. Mode 4 uses it only for form fields with empty text that are neither signed nor
     * pending. All other modes use it never.
     */
    protected boolean isSignMode() {
        int mode = AppContext.getInstance().getMode();

        switch (mode) {
            case 1:
                return true;

            case 3:
                return !hasPendingSign();

            case 2:
                if (!TextUtils.isEmpty(getText())) return false;

                if (isFromPdfForm() && (AppContext.getInstance().isSigned(getUniqueId()) || hasPendingSign())) {
                    return false;
                }
                return !isVisible();

            case 4:
                if (isFromPdfForm()) {
                    if (TextUtils.isEmpty(getText())) {
                        return !(AppContext.getInstance().isSigned(getUniqueId()) || hasPendingSign());
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            default:
                return false;
        }
    }

    /**
     * Editable PDF form fields can always be grouped; other fields can only when they have text.
     */
    @Override
    public boolean isGroupable() {
        if (isFromPdfForm() && !isReadOnly()) return true;
        return !TextUtils.isEmpty(getText());
    }

    /**
     * Border drawing and bounds checks that read getBounds follow the sign element's box while
     * sign mode holds.
     */
    @Override
    public RectF getBounds() {
        if (isSignMode() && mSvgSignElement != null) {
            return mSvgSignElement.getBounds();
        } else {
            return super.getBounds();
        }
    }

    /**
     * Drags the top-right handle: x widens to the right and y moves the top while the bottom stays
     * fixed. With posY 100, height 50 and the handle at y 100, dragging to y 80 gives newHeight 70
     * and posY 80, so the bottom stays at 150.
     */
    @Override
    public void onHandleMoved(float x, float y) {
        float fixedY = posY;
        // Captured before any change, so a locked aspect ratio keeps the shape the box had when
        // the drag step began.
        float ratio = width / height;
        float bottom = posY + height;
        float newWidth = width - mSelectedHandle.x + x;
        float newHeight = height + mSelectedHandle.y - y;

        final float minWidth = MIN_WIDTH * scaleFactor;
        final float minHeight = MIN_HEIGHT * scaleFactor;

        if (newWidth < minWidth) {
            //If the width is too small, need to make its right side aligned with the fixed point
            mSelectedHandle.x = posX + minWidth;
            newWidth = minWidth;
        } else {
            mSelectedHandle.x = x;
        }

        if (newHeight < minHeight) {
            //If the height is too small, need to make its bottom aligned with the fixed point
            posY = bottom - minHeight;
            mSelectedHandle.y = posY;
            newHeight = minHeight;

        } else {

            posY = y;
            mSelectedHandle.y = y;
        }

        if (isAspectRatioLocked()) {
            //If the height adjusted, also need to adjust the width
            newWidth = newHeight * ratio;
        }

        final RectF newRect = new RectF(posX, posY, posX + newWidth, posY + newHeight);

        // Restores the handle and top edge, leaving the element exactly as it was before this drag
        // step.
        if (AppContext.getInstance().getPageBounds() != null && !AppContext.getInstance().getPageBounds().contains(newRect)) {

            mSelectedHandle.x = posX + width;
            posY = fixedY;
            mSelectedHandle.y = posY;
            return;
        }

        // calculate the new text size according to the new height of handle
        setFontSize(getEffectiveFontSize());

        this.width = newWidth;
        // Stays 0 when neither mode 1 nor auto-fit applies, so the dragged height is used as is.
        float newFitHeight = 0;
        if (AppContext.getInstance().getMode() == 1) {
            newFitHeight = measureTextHeight();
        } else if (this.isAutoFitEnabled()) {
            newFitHeight = measureContentHeight();
        }

        // The box can never become shorter than its content: content needing 40 keeps the height
        // at 40 even if the drag asked for 25.
        if (newFitHeight > newHeight) {
            this.height = newFitHeight;
        } else {
            this.height = newHeight;
        }

        // Snaps the handle to the final right edge, which differs from the pointer when the width
        // was clamped or derived from the ratio.
        mSelectedHandle.x = posX + width;

        // reset the multi-line flag
        multiline = getEffectiveFontSize() / 0.75f > this.height ? "1" : "0";
        // Multiline when the font size divided by 0.75 exceeds the height: font 15 gives 20, so a
        // height of 18 sets "1".
        updatePath();

        // Copies position, size and the multiline flag so the sign element matches the resized
        // box.
        if (isSignMode() && mSvgSignElement != null) {
            mSvgSignElement.setPosX(posX);
            mSvgSignElement.setPosY(posY);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeightValue(height);
            mSvgSignElement.setMultiline(multiline);
            mSvgSignElement.updatePath();
        }
    }

    /**
     * Clearing the caches lets the next autoSize or resizeWidth take its floor from the scaled
     * size rather than the old one.
     */
    @Override
    public void scale(float scaleFactor) {
        this.cachedWidth = 0;
        this.cachedHeight = 0;

        super.scale(scaleFactor);
    }

    /**
     * The multiline flag forces true, and single-line forces false. Otherwise non-form fields
     * count when their unscaled height is at most 14.05, so height 28 at scaleFactor 2 gives 14
     * and true.
     */
    @Override
    public boolean isEditable2() {
        if (isMultilineFlagSet()) return true;

        if (isSingleLine()) {
            return false;
        }

        return !isFromPdfForm() && (this.height / scaleFactor <= 14.05);
    }

    /**
     * Mode 3 shows no handles. The bitmap is decoded again for each handle on every draw and
     * centred on the handle point.
     */
    @Override
    protected void drawHandles(Canvas c) {
        if (AppContext.getInstance().getMode() == 3) return;

        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                Bitmap handleBitmap = BitmapFactory.decodeResource(AppContext.getInstance().getResources(), R.drawable.selected_handle);
                c.drawBitmap(handleBitmap, handle.x - handleBitmap.getWidth() / 2,
                        handle.y - handleBitmap.getHeight() / 2, new Paint());
            }
        }
    }

    /**
     * Runs only the pre-text pass, so the post-text branch of drawBorderAndBackground is not
     * reached from here.
     */
    @Override
    public void drawSelf(Canvas canvas) {
        drawText(canvas, false);
    }

    /**
     * Sign mode delegates everything to the sign element. In mode 4 a border and, if
     * shouldDrawHandles allows, handles are drawn. In other modes an invisible element is
     * autosized when it has text and then outlined. The text pass follows last.
     */
    @Override
    public void draw(Canvas canvas) {
        if (isSignMode()) {
            drawSignElement(canvas);
        } else {
            final Resources resources = AppContext.getInstance().getResources();
            final int backgroundRadius = resources.getDimensionPixelSize(R.dimen.second);
            if (AppContext.getInstance().getMode() == 4) {
                // Draw the border
                RectF backgroundRect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawRoundRect(backgroundRect, backgroundRadius, backgroundRadius, createStrokePaint());

                if (shouldDrawHandles()) {
                    drawHandles(canvas);
                }
            } else {
                if (!isVisible()) {
                    // try to autosize if there is text
                    if (!TextUtils.isEmpty(getText())) {
                        autoSize();
                    }

                    // Draw a default rect for text annotations
                    RectF backgroundRect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                    canvas.drawRoundRect(backgroundRect, backgroundRadius, backgroundRadius, createStrokePaint());
                }
            }

            drawText(canvas, true);
        }
    }

    public int getDefaultSize() {
        return 90;
    }

    /**
     * These fixed hooks drive draw and onHandleMoved here: handles are shown in mode 4, auto-fit
     * is on, and the aspect ratio is unlocked; subclasses may override them.
     */
    protected boolean shouldDrawHandles() {
        return true;
    }

    protected boolean isAutoFitEnabled() {
        return true;
    }

    protected boolean isAspectRatioLocked() {
        return false;
    }

    @Override
    public Integer getStrokeColor() {
        return Color.RED;
    }

    @Override
    public String getVerticalAlign() {
        return "";
    }

    @Override
    public boolean isResizable() {
        return true;
    }
}
