/*
 * Draws one form-field shape on a Canvas and resizes it by its corner handle. The branch taken
 * depends on the model's type code: an icon, a signature bitmap decoded from a file, or a rounded
 * box with a label. For the text type, createTextPaint sets a starting paint and buildLabel
 * resolves the text through TemplateResolver and marks variables with spans. A shrink method, or a
 * cap at getTextSize, then sets the final size, and a StaticLayout draws the text inside
 * getBounds. draw and drawSelf are two variants of that pipeline that differ in colors, in outline
 * paint and in whether handles are drawn. getFillPaint and getEditPaint share one mEditPaint
 * object, and getOutlinePaint caches a paint that resetOutlinePaint replaces.
 */
package com.annotation.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import core.AppContext;
import app.resources.DrawableRes;
import app.feed.ResourceIds2;
import ui.widgets.StyledSpan;
import ui.widgets.VariableSpan;
import template.TemplateResolver;

import com.belrazo.binder.model.interactor.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextShapeView extends SvgTextElement {

    /**
     * Source of the type code that picks the drawing branch, and of the unique id used for color
     * lookup and the access check.
     */
    private SvgElement2 shapeModel;
    /**
     * Built lazily by getOutlinePaint but overwritten by every resetOutlinePaint call, so after
     * drawSelf has run, getOutlinePaint returns the reset paint with its entity color and full
     * alpha.
     */
    private Paint outlinePaint;
    /**
     * Used for the outline only when the mode is not 1; only -1 falls back to the theme color, so
     * an unset value of 0 is used as is.
     */
    private int preferredColor;
    /**
     * When false, getHandles returns an empty list, so drawHandles draws nothing.
     */
    private boolean showHandles = true;

    public TextShapeView(SvgElement2 shapeModel) {
        this.shapeModel = shapeModel;
        mAutoTruncate = true;
        setVerticallyCentered(true);
    }

    /**
     * Builds a fresh ARGB int from the color's RGB and a fraction of full alpha, discarding the
     * color's own alpha; e.g. 0.2 gives (int)51.0 = 0x33 and 0.9 gives 229 in the top byte.
     */
    private int withAlpha(float alpha, int color) {
        int redValue = Color.red(color);
        int blueValue = Color.blue(color);
        int greenValue = Color.green(color);

        // Clamps the alpha to 0..255, so fractions outside 0..1 cannot spill into the red byte
        // when shifted.
        int alphaValue = Math.min(255, Math.max(0, (int) (alpha * 255)));
        int combined = (alphaValue << 24) + (redValue << 16) + (greenValue << 8) + blueValue;
        return combined;
    }

    /**
     * Returns the paint untouched only when the label is exactly the placeholder. Any other text,
     * including the "*"-prefixed placeholder with an arrow, is resized from 9*scaleFactor downward
     * in steps of 1*scaleFactor. It either fits the wrapped layout height or fits one line to the
     * width.
     */
    private TextPaint shrinkTextToHeight(TextPaint textPaint, String labelText) {
        if (getPlaceholder().equals(labelText)) {
            return textPaint;
        }
        textPaint.setTextSize(9 * scaleFactor);
        // The height fit runs when the multiline flag is off and the unscaled height is over 14.05
        // or the field is single line. E.g. scale 2 and height 40 give 20, so the text wraps;
        // height 20 gives 10, so the width fit runs unless the field is single line.
        if (!isMultilineFlagSet() && (!((float) height / scaleFactor <= 14.05) || isSingleLine())) {
            // shrink until the wrapped text fits the field height
            StaticLayout layout = new StaticLayout(labelText, textPaint, (int) width, mLayoutAlignment, 1f, 0f, true);
            while (layout.getHeight() > height) {
                // Floor at 6*scaleFactor: with scale 1, sizes 9, 8 and 7 are tried, then the next
                // step would reach 6, so the size is set to 6 and the loop stops even if the text
                // still overflows.
                if (textPaint.getTextSize() - 1 * scaleFactor <= 6 * scaleFactor) {
                    textPaint.setTextSize(6 * scaleFactor);
                    break;
                }
                textPaint.setTextSize(textPaint.getTextSize() - 1 * scaleFactor);
                layout = new StaticLayout(labelText, textPaint, (int) width, mLayoutAlignment, 1f, 0f, true);
            }
            return textPaint;
        }
        // Width-fit branch: the whole label is measured as one unwrapped line against the field
        // width.
        float measureTextWidth = textPaint.measureText(labelText);
        while (measureTextWidth > width) {
            if (textPaint.getTextSize() - 1 * scaleFactor <= 6 * scaleFactor) {
                textPaint.setTextSize(6 * scaleFactor);
                break;
            }
            textPaint.setTextSize(textPaint.getTextSize() - 1 * scaleFactor);
            measureTextWidth = textPaint.measureText(labelText);
        }
        return textPaint;
    }

    private Pair<Boolean, SpannableString> buildLabel(int foregroundColor, int backgroundColor) {
        // first is true when the text is resolved content, meaning it differs from the placeholder
        // or contains variables; callers then cap the size at getTextSize instead of shrinking
        // it. second is the text to draw.
        Pair<Boolean, SpannableString> labelPair = null;
        // Placeholder branch, used for a PDF-form field with no stored value; its flag is always
        // FALSE, so callers shrink rather than cap the size.
        if (isFromPdfForm() &&
                !TemplateResolver.hasValue(getElementId(), getUniqueId())) {
            String displayText = getPlaceholder();
            if (isReadOnly()) {
                displayText = "*" + displayText;
            }

            // With options present, a StyledSpan covers the whole text and takes the given colors
            // and the field size; otherwise the text has no spans.
            if (!TextUtils.isEmpty(getOptions())) {
                SpannableString spannableString = new SpannableString(displayText);
                int end = displayText.length();
                StyledSpan styleSpan = new StyledSpan(foregroundColor, 3, width, height, backgroundColor);
                spannableString.setSpan(styleSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelPair = Pair.create(Boolean.FALSE, spannableString);
            } else {
                labelPair = Pair.create(Boolean.FALSE, new SpannableString(displayText));
            }
        } else {
            List<Variable> varList = null;
            String resultText = null;
            Map<String, List<Variable>> text2VarsMap = TemplateResolver.resolve(getElementId(), getPlaceholder(), getUniqueId(), getText());
            if (!text2VarsMap.isEmpty()) {
                // Only the first entry the map's iterator yields is used; any other entries are
                // ignored.
                Map.Entry<String, List<Variable>> entry = text2VarsMap.entrySet().iterator().next();
                resultText = entry.getKey();
                varList = entry.getValue();
            }
            // An empty resolver map leaves resultText null, giving an empty label with flag FALSE.
            if (resultText == null) {
                return Pair.create(Boolean.FALSE, new SpannableString(""));
            }

            if (varList == null || varList.isEmpty()) {
                boolean colorFlag = false;
                // When the resolved text equals the placeholder it gets a "*" prefix and an arrow.
                // A down arrow is used when the field is single line, or when it is not multiline
                // and its unscaled height is over 14.05. A right arrow is used otherwise, matching
                // the layout choice in shrinkTextToHeight.
                if (resultText.equals(getPlaceholder())) {
                    if (isMultilineFlagSet()) {
                        resultText = "*" + resultText + " \u2192"; // ->
                    } else {
                        float h = (float) height / scaleFactor;
                        if (isSingleLine()) {
                            resultText = "*" + resultText + " \u2193";
                        } else {
                            if (h > 14.05) {
                                resultText = "*" + resultText + " \u2193";
                            } else {
                                resultText = "*" + resultText + " \u2192";
                            }
                        }
                    }
                } else {
                    // Resolved text that differs from the placeholder is drawn at the capped size
                    // instead of being shrunk.
                    colorFlag = true;
                }
                SpannableString text = new SpannableString(resultText);

                labelPair = Pair.create(colorFlag, text);
            } else {
                SpannableString text = new SpannableString(resultText);
                for (Variable var : varList) {
                    String name = var.getName();
                    String searchText = "${" + name + "}";
                    int start = -1;
                    // Searching from start + 1 finds every occurrence; e.g. in "${a} and ${a}"
                    // spans cover 0..4 and 9..13.
                    while ((start = resultText.indexOf(searchText, start + 1)) != -1) {
                        int end = start + searchText.length();
                        // A variable without a label is shown in its span as "undefined".
                        String varName = TextUtils.isEmpty(var.getLabel()) ? "undefined" : var.getLabel();
                        VariableSpan span = new VariableSpan(Color.WHITE,
                                Color.BLACK, 5, 12, width, height, varName);
                        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                labelPair = Pair.create(Boolean.TRUE, text);
            }
        }
        return labelPair;
    }

    /**
     * Draws the icon-type field: a rounded box filled by getFillPaint plus the cached outline in
     * edit mode, or by the edit paint alone otherwise. A tinted drawable is then rasterized to a
     * bitmap and centered in displayRect.
     */
    private void drawIcon(Canvas canvas, RectF displayRect, boolean isEdit) {
        float radius = (int) (1 * scaleFactor);
        int descColor;
        Paint fillPaint;
        if (isEdit) {
            fillPaint = getFillPaint();
            descColor = fillPaint.getColor();
        } else {
            fillPaint = getEditPaint();
            // In the non-edit case the tint source is plain white RGB.
            descColor = 0xffffff;
        }
        canvas.drawRoundRect(displayRect, radius, radius, fillPaint);

        if (isEdit) {
            canvas.drawRoundRect(getBounds(), radius, radius, getOutlinePaint());
        }
        Drawable drawable = AppContext.getInstance().getResources().getDrawable(DrawableRes.FIELD_ICON);
        // A black multiply zeroes the drawable's RGB, so its color becomes the RGB of the add
        // color while its own alpha is kept.
        ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, withAlpha(0.2f, descColor));
        drawable.setColorFilter(colorFilter);
        // 102 and 153 are 40% and 60% of 255.
        drawable.setAlpha(isEdit ? 102 : 153);
        // The icon takes 33/74 of the width and 45/74 of the height, e.g. 148 x 148 gives 66 x 90.
        // A field small enough to round either value to 0 makes createBitmap throw.
        final int drawWidth = (int) (width * 33 / 74.0f);
        final int drawHeight = (int) (height * 45 / 74.0f);
        Bitmap scaleBitMap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        Canvas graphics = new Canvas(scaleBitMap);
        drawable.setBounds(0, 0, graphics.getWidth(), graphics.getHeight());
        drawable.draw(graphics);
        // Half of the leftover space on each axis centers the bitmap inside displayRect.
        float moveX = (displayRect.width() - scaleBitMap.getWidth()) / 2;
        float moveY = (displayRect.height() - scaleBitMap.getHeight()) / 2;
        canvas.drawBitmap(scaleBitMap, displayRect.left + moveX, displayRect.top + moveY, new Paint());
    }

    //text should be in one line
    private TextPaint shrinkTextToWidth(TextPaint textPaint, String labelText) {
        // Unlike shrinkTextToHeight this always resets to 9*scaleFactor, even for the placeholder,
        // and only fits one line to the width, with the same 6*scaleFactor floor.
        textPaint.setTextSize(9 * scaleFactor);
        float measureTextWidth = textPaint.measureText(labelText);
        while (measureTextWidth > width) {
            if (textPaint.getTextSize() - 1 * scaleFactor <= 6 * scaleFactor) {
                textPaint.setTextSize(6 * scaleFactor);
                break;
            }
            textPaint.setTextSize(textPaint.getTextSize() - 1 * scaleFactor);
            measureTextWidth = textPaint.measureText(labelText);
        }
        return textPaint;
    }

    /**
     * Lazily builds the stroke paint for the field border and caches it in outlinePaint for later
     * calls.
     */
    private Paint getOutlinePaint() {
        if (outlinePaint == null) {
            outlinePaint = new Paint();
            int entityId = lookupEntityId(shapeModel.getUniqueId());
            // Mode 1 colors the outline by entity; any other mode uses preferredColor, and -1 from
            // either source means the theme color.
            int outLineColor = AppContext.getInstance().getMode() == 1 ? entityId : preferredColor;
            if (outLineColor == -1) {
                outLineColor = AppContext.getInstance().getThemeColor();
            }
            outlinePaint.setColor(outLineColor);
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStyle(Paint.Style.STROKE);
            // Must follow setColor, because setColor replaces the alpha as well and would undo the
            // half transparency.
            outlinePaint.setAlpha(127);
            float outlineWidth = AppContext.getInstance().getResources().getDimensionPixelSize(ResourceIds2.THIRD_ID);
            outlinePaint.setStrokeWidth(outlineWidth);
        }

        return outlinePaint;
    }

    /**
     * Builds a new outline paint on every call from the entity color or the theme color, with no
     * alpha override, and stores it in the shared field.
     */
    private Paint resetOutlinePaint() {
        outlinePaint = new Paint();
        int entityId = lookupEntityId(shapeModel.getUniqueId());
        int outLineColor = entityId;
        if (outLineColor == -1) {
            outLineColor = AppContext.getInstance().getThemeColor();
        }
        outlinePaint.setColor(outLineColor);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        float outlineWidth = AppContext.getInstance().getResources().getDimensionPixelSize(ResourceIds2.THIRD_ID);
        outlinePaint.setStrokeWidth(outlineWidth);
        return outlinePaint;
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> posList = new ArrayList<>();

        if (!showHandles) {
            return posList;
        }

        // At most one handle, the top-right corner; none in mode 2 or for type 100.
        if (AppContext.getInstance().getMode() != 2 && shapeModel.getTypeCode() != 100) {
            posList.add(new PointF(posX + width, posY));
        }
        return posList;
    }

    @Override
    protected Paint createStrokePaint() {
        // The first call creates the paint; every call then sets width and color again from the
        // access check, so a change in access shows on the next draw.
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(3 * AppContext.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        }
        if (canAccess(shapeModel.getUniqueId())) {
            mStrokePaint.setStrokeWidth(3 * AppContext.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        } else {
            mStrokePaint.setStrokeWidth(3 * AppContext.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#1F2126"));
        }
        return mStrokePaint;
    }

    /**
     * For types other than 90 the text is centered and starts at 30% of the height, dropping by 2
     * while the placeholder is at least as wide as the field. E.g. height 40 gives 12, then 10, 8
     * and so on, stopping once the size is 2 or less. Type 90 is left aligned at the effective
     * font size.
     */
    public TextPaint createTextPaint(int color) {
        TextPaint tp = new TextPaint();
        if (AppContext.getInstance().isGrayedOut()) {
            tp.setColor(Color.parseColor("#BCC2CC"));
        } else {
            tp.setColor(color);
        }
        tp.setAntiAlias(true);
        if (shapeModel.getTypeCode() != 90) {
            tp.setTextAlign(Paint.Align.CENTER);
            float fontSize = height * 0.3f;
            tp.setTextSize(fontSize);
            while (fontSize > 2 && tp.measureText(getPlaceholder()) >= width) {
                fontSize -= 2;
                tp.setTextSize(fontSize);
            }
            return tp;
        } else {
            tp.setTextSize(getEffectiveFontSize());
            tp.setTextAlign(Paint.Align.LEFT);
            return tp;
        }
    }

    protected Paint getFillPaint() {
        // Same field as getEditPaint, so a paint first created by getEditPaint keeps its blur
        // filter here too.
        if (null == mEditPaint) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            mEditPaint.setColor(withAlpha(0.9f, AppContext.getInstance().getThemeColor()));
        }
        // The color is recomputed on every call, so the 0.9-alpha start color is always
        // overwritten; outside the grayed-out state it is the entity color, or the theme color, at
        // 0.2 alpha.
        if (AppContext.getInstance().isGrayedOut()) {
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int entityId = lookupEntityId(shapeModel.getUniqueId());
            mEditPaint.setColor(withAlpha(0.2f, entityId == -1 ? AppContext.getInstance().getThemeColor() : entityId));
        }
        return mEditPaint;
    }

    public void setPreferredColor(int preferredColor) {
        this.preferredColor = preferredColor;
    }

    @Override
    protected Paint getEditPaint() {
        if (null == mEditPaint) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            // The blur filter is set only when this method creates the shared paint.
            mEditPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.SOLID));
            mEditPaint.setColor(withAlpha(0.9f, AppContext.getInstance().getThemeColor()));
        }
        if (AppContext.getInstance().isGrayedOut()) {
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int entityId = lookupEntityId(shapeModel.getUniqueId());
            // Same rule as getFillPaint but at 0.9 alpha, so drawSelf fills far more opaquely than
            // draw.
            mEditPaint.setColor(withAlpha(0.9f, entityId == -1 ? AppContext.getInstance().getThemeColor() : entityId));
        }
        return mEditPaint;
    }

    @Override
    public RectF getBounds() {
        // The path is built on demand; if it is still null, the result stays the empty rectangle.
        if (path == null) {
            updatePath();
        }
        RectF rf = new RectF();
        if (path != null)
            path.computeBounds(rf, true);
        if (getStrokeColor() != null) {
            // Negative inset grows every side by the stroke width, e.g. 0..100 with width 2 gives
            // -2..102.
            rf.inset(-strokeWidth, -strokeWidth);
        }
        return rf;
    }

    @Override
    public void onHandleMoved(float newX, float newY) {
        // Finds which corner the handle sits on by exact coordinate match; the opposite corner
        // stays fixed. E.g. top-right moved from (110,10) to (120,5) adds 10 to the width and 5 to
        // the height and sets posY to 5.
        if ((mSelectedHandle.x == posX) && (mSelectedHandle.y == posY)) {
            width += mSelectedHandle.x - newX;
            height += mSelectedHandle.y - newY;
            posX = newX;
            posY = newY;
        } else if ((mSelectedHandle.x == posX) && (mSelectedHandle.y == posY + height)) {
            width += mSelectedHandle.x - newX;
            height += -mSelectedHandle.y + newY;
            posX = newX;
        } else if ((mSelectedHandle.x == posX + width) && (mSelectedHandle.y == posY)) {
            width += -mSelectedHandle.x + newX;
            height += mSelectedHandle.y - newY;
            posY = newY;
        } else if ((mSelectedHandle.x == posX + width) && (mSelectedHandle.y == posY + height)) {
            width += -mSelectedHandle.x + newX;
            height += -mSelectedHandle.y + newY;
        }
        // Rebuilds the path so getBounds reflects the new size. Storing the new point keeps the
        // handle on the moved corner for the next call; if no corner matched, only these steps
        // run.
        updatePath();
        mSelectedHandle.x = newX;
        mSelectedHandle.y = newY;
    }

    @Override
    public void drawSelf(Canvas canvas) {
        RectF displayBounds = getBounds();

        if (shapeModel.getTypeCode() == 120) {
            drawIcon(canvas, displayBounds, false);
        } else if (shapeModel.getTypeCode() == 100) {
            float radius = (int) (1 * scaleFactor);
            canvas.drawRoundRect(displayBounds, radius, radius, getEditPaint());
            // The margin is 16.5% of the width and is applied on all four sides, e.g. width 200
            // gives 33 px; the height plays no part in it.
            final int signatureBitmapMargin = (int) (width * 0.33 / 2.0);
            String fullPath;
            int flags = getFlags();
            // True only when bit 0x8000 (32768) of the flags is set, which picks the alternate
            // signature file.
            if ((flags & 0x8000) == 32768) {
                fullPath = AppContext.getInstance().getAlternateSignaturePath();
            } else {
                fullPath = AppContext.getInstance().getSignaturePath();
            }
            // decodeFile returns null when the file is missing or unreadable, leaving only the
            // rounded background.
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            if (bitmap != null) {
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect rectDrawableFit = new Rect(
                        (int) (displayBounds.left + signatureBitmapMargin), (int) (displayBounds.top + signatureBitmapMargin),
                        (int) (displayBounds.right - signatureBitmapMargin), (int) (displayBounds.bottom - signatureBitmapMargin));
                canvas.drawBitmap(bitmap, rect, rectDrawableFit, new Paint());
            }
        } else {
            int radius = (int) (2 * scaleFactor);
            if (isSignatureField()) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(displayBounds, radius, radius, paint);
            }
            // The outline is stroked first and the edit fill is painted over it.
            canvas.drawRoundRect(displayBounds, radius, radius, resetOutlinePaint());
            int tvColor;
            canvas.drawRoundRect(displayBounds, radius, radius, getEditPaint());
            tvColor = Color.WHITE;
            TextPaint paint = createTextPaint(tvColor);
            if (shapeModel.getTypeCode() == 90) {
                canvas.save();
                // The number of lines that fit, at least 1; e.g. height 50 with a 14 px line gives
                // 3 lines.
                final float lineHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
                int lineCount = (int) (height / lineHeight);
                if (lineCount < 1) {
                    lineCount = 1;
                }
                Pair<Boolean, SpannableString> pairLabel = buildLabel(tvColor, -1);
                SpannableString text = pairLabel.second;
                // A PDF-form field is always fit to one line here; resolved content is only
                // capped; anything else is shrunk to the height.
                if (isFromPdfForm()) {
                    paint = shrinkTextToWidth(paint, text.toString());
                } else if (pairLabel.first) {
                    // The cap only lowers the size; a smaller paint size is kept.
                    if (paint.getTextSize() >= getTextSize()) {
                        paint.setTextSize(getTextSize());
                    }
                } else {
                    paint = shrinkTextToHeight(paint, text.toString());
                }
                StaticLayout layout = null;
                // On API 23 and up the layout limits the lines, balances breaks and ends overflow
                // with an ellipsis; the older constructor wraps with no line limit or ellipsis.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.round(width))
                            .setAlignment(mLayoutAlignment).setLineSpacing(1, 1).setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
                            .setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(width)).setIncludePad(true);
                    builder.setMaxLines(lineCount);
                    layout = builder.build();
                } else {
                    layout = new StaticLayout(text, paint, Math.round(width), mLayoutAlignment, 1f, 0f, true);
                }
                // The layout draws from its own origin, so the canvas is moved to the box's
                // top-left corner; restore undoes this along with the save.
                canvas.translate(displayBounds.left, displayBounds.top);
                layout.draw(canvas);
                canvas.restore();
            } else {
                String text = "*" + getPlaceholder();
                float x = displayBounds.left + (displayBounds.right - displayBounds.left) / 2;
                // Subtracting half of ascent plus descent centers the glyphs vertically; e.g.
                // ascent -12 and descent 4 move the baseline 4 px below the middle.
                float y = displayBounds.top + (displayBounds.bottom - displayBounds.top) / 2 -
                        (paint.ascent() + paint.descent()) / 2;
                canvas.drawText(text, x, y, paint);
            }
        }
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // Mode 3 shows no handles at all.
        if (AppContext.getInstance().getMode() == 3) {
            return;
        }

        List<PointF> handles = getHandles();
        if (handles != null) {
            Bitmap handle = null;
            for (PointF pt : handles) {
                // The handle bitmap is decoded for each point and centered on it.
                handle = BitmapFactory.decodeResource(AppContext.getInstance().getResources(), DrawableRes.HANDLE_ICON);
                canvas.drawBitmap(handle, pt.x - handle.getWidth() / 2,
                        pt.y - handle.getHeight() / 2, new Paint());
            }
        }
    }


    @Override
    public void draw(Canvas canvas) {
        RectF displayBounds = getBounds();

        if (shapeModel.getTypeCode() == 120) {
            drawIcon(canvas, displayBounds, true);
        } else if (shapeModel.getTypeCode() == 100) {
            float radius = (int) (1 * scaleFactor);
            canvas.drawRoundRect(getBounds(), radius, radius, getFillPaint());
            canvas.drawRoundRect(getBounds(), radius, radius, getOutlinePaint());
            final int signatureBitmapMargin = (int) (width * 0.33 / 2.0);
            String fullPath;
            int flags = getFlags();
            if ((flags & 0x8000) == 32768) {
                fullPath = AppContext.getInstance().getAlternateSignaturePath();
            } else {
                fullPath = AppContext.getInstance().getSignaturePath();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            if (bitmap != null) {
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect rectDrawableFit = new Rect(
                        (int) (displayBounds.left + signatureBitmapMargin), (int) (displayBounds.top + signatureBitmapMargin),
                        (int) (displayBounds.right - signatureBitmapMargin), (int) (displayBounds.bottom - signatureBitmapMargin));
                canvas.drawBitmap(bitmap, rect, rectDrawableFit, new Paint());
            }
        } else {
            int radius = (int) (2 * scaleFactor);
            if (isSignatureField()) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(displayBounds, radius, radius, paint);
            }
            RectF displayBounds2 = getBounds();
            canvas.drawRoundRect(displayBounds2, radius, radius, getOutlinePaint());

            // Only a PDF-form field in mode 4 skips the fill and the label, keeping just the
            // outline.
            if (AppContext.getInstance().getMode() != 4
                    || !isFromPdfForm()) {
                canvas.drawRoundRect(getBounds(), radius, radius, getFillPaint());
                int tvColor;
                tvColor = Color.BLACK;
                TextPaint paint = createTextPaint(tvColor);
                if (shapeModel.getTypeCode() == 90) {
                    canvas.save();
                    final float lineHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
                    int lineCount = (int) (height / lineHeight);
                    if (lineCount < 1) {
                        lineCount = 1;
                    }
                    int labelColor = Color.BLACK;
                    // The background color reaches the label only through the StyledSpan in
                    // buildLabel's PDF-form branch.
                    int labelBkColor = Color.parseColor("#616161");
                    Pair<Boolean, SpannableString> pairLabel = buildLabel(labelColor, labelBkColor);
                    SpannableString text = pairLabel.second;
                    // Unlike drawSelf, PDF-form text is not forced onto one line here; unresolved
                    // labels go through shrinkTextToHeight, which keeps a bare placeholder at its
                    // starting size.
                    if (pairLabel.first) {
                        if (paint.getTextSize() >= getTextSize()) {
                            paint.setTextSize(getTextSize());
                        }
                    } else {
                        paint = shrinkTextToHeight(paint, text.toString());
                    }
                    StaticLayout layout = null;
                    // Same layout as drawSelf but without the balanced break strategy.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.round(width))
                                .setAlignment(mLayoutAlignment).setLineSpacing(1, 1)
                                .setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(width)).setIncludePad(true);
                        builder.setMaxLines(lineCount);
                        layout = builder.build();
                    } else {
                        layout = new StaticLayout(text, paint, Math.round(width), mLayoutAlignment, 1f, 0f, true);
                    }
                    canvas.translate(displayBounds.left, displayBounds.top);
                    layout.draw(canvas);
                    canvas.restore();
                } else {
                    String text = "*" + getPlaceholder();
                    float x = displayBounds.left + (displayBounds.right - displayBounds.left) / 2;
                    float y = displayBounds.top + (displayBounds.bottom - displayBounds.top) / 2 -
                            (paint.ascent() + paint.descent()) / 2;
                    canvas.drawText(text, x, y, paint);
                }
            }
        }
        // Handles are drawn last so they sit above the fill, outline and text.
        drawHandles(canvas);
    }
}
