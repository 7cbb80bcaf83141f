/*
 * Models a rectangular text box (position, size, font settings, alignment, text and placeholder)
 * that draws itself on an Android Canvas and serializes itself as a textArea markup element.
 * getDisplayText builds that element from the geometry attributes, the style string from
 * getDefaultText, the field attributes and the remaining otherAttributes, and then appends the
 * escaped text. Drawing always starts in initTextPaint, which rebuilds mTextPaint and sets
 * mNeedStroke; drawText then lays the text out with a StaticLayout on either a stroke path or a
 * fill path. onUpdate creates a TextShapeView copy and stores it in mSvgSignElement, and moveBy
 * and scale keep that copy in step through syncToSignElement. updatePath rebuilds the rectangle
 * path from posX, posY, width and height.
 */
package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import core.AppContext;
import annotation.ElementType2;
import model.TextTagData;
import ui.widgets.StyledSpan;
import util.StringUtils;

import java.util.Locale;
import java.util.Map;

public class SvgTextElement extends SvgElement2 {
    /**
     * Top-left corner and size of the box in canvas units; scale() multiplies all four, and
     * updatePath turns them into the element's rectangle path.
     */
    float posX;
    float posY;
    float width;
    float height;
    /**
     * Raw font size. setFontSize clamps it to at least 5, but scale and copyFrom write it
     * directly, so readers go through getEffectiveFontSize, which applies the same floor again.
     */
    float fontSize;
    String fontFamily = null;
    String textAlign = null;
    String fontWeight = null;
    String fontStyle = null;
    String verticalAlign = null;

    /**
     * A value of "0" makes isSingleLine true and "1" makes isMultilineFlagSet true; any other
     * value, including null, makes both false.
     */
    String multiline;      // 是否支持多行, 0代表不支持
    String text = "";
    String placeholder = "";
    protected Layout.Alignment mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Recomputed on every initTextPaint call; when true, drawText takes the stroke-only branch and
     * skips the fill branch entirely.
     */
    protected boolean mNeedStroke;
    protected Paint mStrokePaint;
    protected Paint mEditPaint;
    /**
     * Created lazily and reused across draws, and every initTextPaint call overwrites its
     * typeface, color and size, so its state reflects the most recent call.
     */
    protected TextPaint mTextPaint;
    private boolean verticallyCentered = false;
    /**
     * Corner radius passed to drawRoundRect for the translucent background in draw and
     * drawBackground.
     */
    protected int mBackgroundRound = 20;
    /**
     * In drawText, a single-line box widens its layout to fit over-long text (unless
     * mAutoTruncateAtEnd is set), is always vertically centered, and is limited to one line when
     * ellipsizing.
     */
    protected boolean mSingleLine = false;

    protected boolean mAutoTruncate = false;        // 是否控制文本框大小，在此范围内自动截取
    /**
     * Used only in the fill branch on API 23 and above: together with mSingleLine it turns on end
     * ellipsizing, and it stops the single-line width expansion.
     */
    protected boolean mAutoTruncateAtEnd = false;

    public void setOptions(String options) {
        this.options = options;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setMultiline(String multiline) {
        this.multiline = multiline;
    }

    @Override
    public String getDefaultText() {
        StringBuffer sb = new StringBuffer();

        String strokeColor = (getStrokeWidth() > 0f && getStrokeColor() != null && getStrokeColor().intValue() != Integer.MIN_VALUE) ? SvgElement2.StyleMap.toRgbString(getStrokeColor()) : "none";

        // Opacity on the 0–255 scale becomes a fraction, so 128 is written as 0.501961. The stroke
        // width gets a "px" suffix (2.0 becomes "2.0px"). The font size is rounded, so 12.6
        // becomes 13, and PDF-form elements take it from the overridable getTextSize.
        String style = String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;"
                        + "font-family:%s;font-weight:%s;font-style:%s;font-size:%d;vertical-align:%s;text-align:%s\"",
                SvgElement2.StyleMap.toRgbString(getFillColor()), strokeColor, getStrokeWidth() + "px", getOpacity() / 255f,
                nullToEmpty(getFontFamily()), nullToEmpty(getFontWeight()), nullToEmpty(getFontStyle()),
                Math.round(isFromPdfForm() ? getTextSize() : getEffectiveFontSize()), nullToEmpty(getVerticalAlign()), nullToEmpty(getTextAlignValue()));

        sb.append(style);
        return sb.toString();
    }

    private String nullToEmpty(String v) {
        return v == null ? "" : v;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    @Override
    public String getDisplayText() {
        StringBuffer sb = new StringBuffer();
        // Height is rounded to two decimals (12.3456 is written as 12.35), while x, y and width
        // use %f's six decimals; the placeholder is escaped before it is inserted.
        String format = String.format(Locale.US, "<textArea id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ",
                getElementId(), posX, posY, width, Math.round(height * 100f) / 100f, StringUtils.escape(getPlaceholder()));
        sb.append(format);

        // The raw multiline value is written only when it is "0" or "1", the element is not from a
        // PDF form, and the type code is exactly 90.
        if ((isMultilineFlagSet() || isSingleLine()) && !isFromPdfForm() && getTypeCode() == 90) {
            sb.append(" ");
            sb.append("singleline=\"" + multiline + "\" ");
        }

        // The style attribute returned by getDefaultText follows the optional singleline attribute
        // directly.
        sb.append(getDefaultText());

        String otherAttr = buildFieldAttributes();
        if (!TextUtils.isEmpty(otherAttr)) {
            sb.append(" ");
            sb.append(otherAttr);
        }

        // buildOtherAttributes strips keys this method already writes, so the leftover attributes
        // never duplicate x, width, options and the like.
        otherAttr = buildOtherAttributes();
        if (otherAttr.length() > 0) {
            sb.append(" ");
            sb.append(otherAttr);
        }

        sb.append(">");
        // The text is escaped before it goes between the tags; null or empty text produces an
        // empty element.
        if (!TextUtils.isEmpty(getText())) {
            sb.append(StringUtils.escape(getText()));
        }
        sb.append("</textArea>");
        return sb.toString();
    }

    /**
     * Each attribute is added only when it is non-empty or non-zero, and each ends with a trailing
     * space; fromPDFForm is written only when it equals exactly 1.
     */
    private String buildFieldAttributes() {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(options)) {
            sb.append("options=\"" + StringUtils.escape(options) + "\" ");
        }
        if (fieldFlags != 0) {
            sb.append("fieldFlags=\"" + fieldFlags + "\" ");
        }
        if (!TextUtils.isEmpty(fieldName)) {
            sb.append("fieldName=\"" + StringUtils.escape(fieldName) + "\" ");
        }
        if (!TextUtils.isEmpty(fieldExportValue)) {
            sb.append("fieldExportValue=\"" + StringUtils.escape(fieldExportValue) + "\" ");
        }
        if (fromPDFForm == 1) {
            sb.append("fromPDFForm=\"" + fromPDFForm + "\" ");
        }
        return sb.toString();
    }

    public void setVerticallyCentered(boolean verticallyCentered) {
        this.verticallyCentered = verticallyCentered;
    }

    public void setFontSize(float fontSize) {
        // Values at or below 5 are stored as 5, so 3 becomes 5 and 5.5 stays 5.5.
        this.fontSize = fontSize;
        if (fontSize <= 5) {
            this.fontSize = 5;
        }
    }

    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public Integer getFillColor() {
        // A missing fill colour reads as black, so initTextPaint and getDefaultText always receive
        // a colour from this override.
        if (super.getFillColor() == null) {
            return Color.BLACK;
        }
        return super.getFillColor();
    }

    @Override
    public void moveBy(float dx, float dy) {
        // The position is updated first, then the path is rebuilt so it matches the new rectangle,
        // and only then are the values pushed to the sign element.
        posX += dx;
        posY += dy;
        updatePath();
        syncToSignElement();
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    /**
     * The copy takes every field that copyFrom carries; the source element is left unchanged.
     */
    public SvgTextElement2 toTextFieldElement() {
        SvgTextElement2 textElement = new SvgTextElement2();
        textElement.copyFrom(this);
        return textElement;
    }

    public CenterTextElement toCenterTextElement() {
        CenterTextElement centerTextElement = new CenterTextElement();
        centerTextElement.copyFrom(this);
        return centerTextElement;
    }

    @Override
    public String getElementId() {
        // A null or empty id reads as "", so getDisplayText writes id="" instead of the text
        // "null".
        if (TextUtils.isEmpty(super.getElementId())) {
            return "";
        }
        return super.getElementId();
    }

    public void clampToPage() {
        // The left and top checks run first and the right and bottom checks run last, so when the
        // box is wider or taller than the page the right and bottom edges win. The path is not
        // rebuilt here.
        RectF pageBounds = AppContext.getInstance().getPageBounds();
        if (pageBounds.left > posX) {
            posX = pageBounds.left;
        }
        if (pageBounds.top > posY) {
            posY = pageBounds.top;
        }
        if (posX + width > pageBounds.right) {
            posX = pageBounds.right - width;
        }

        if (posY + height > pageBounds.bottom) {
            posY = pageBounds.bottom - height;
        }
    }

    /**
     * Does nothing until onUpdate has created mSvgSignElement; after that it copies geometry, font
     * size, text and scale factor so the shape matches this element.
     */
    private void syncToSignElement() {
        if (mSvgSignElement != null) {
            mSvgSignElement.setPosX(posX);
            mSvgSignElement.setPosY(posY);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeightValue(height);
            mSvgSignElement.setFontSize(fontSize);
            mSvgSignElement.setText(text);
            mSvgSignElement.scaleFactor = scaleFactor;
        }
    }

    public SvgTextElement2 toSvgTextElement2() {
        SvgTextElement2 elem = new SvgTextElement2();
        elem.copyFrom(this);
        // Unlike toTextFieldElement, this also passes the size through the copy's setFontSize.
        elem.setFontSize(fontSize);
        return elem;
    }

    public void applyStyle(TextTagData tag) {
        // An Integer.MIN_VALUE stroke colour is stored as null, and setFontSize and setTextAlign
        // apply their clamping and alignment mapping as the style is copied in.
        setFillColor(tag.fillColor);
        if (tag.strokeColor == null || tag.strokeColor.intValue() == Integer.MIN_VALUE) {
            setStrokeColor(null);
        } else {
            setStrokeColor(tag.strokeColor);
        }
        setFontWeight(tag.bold ? "bold" : "normal");
        setFontStyle(tag.italic ? "italic" : "normal");
        setFontSize(tag.fontSize);
        setFontFamily(tag.fontFamily);
        setTextAlign(tag.textAlign);
        setStrokeWidth(tag.strokeWidth);
    }


    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.Text;
    }

    /**
     * Lays out the placeholder wrapped at the width truncated to an int, with line spacing 1 and
     * padding included. It always reinitializes the paint first and returns 0 when the placeholder
     * is empty.
     */
    public int measureTextHeight() {
        if (!TextUtils.isEmpty(placeholder)) {
            initTextPaint();
            StaticLayout sl = new StaticLayout(placeholder, mTextPaint, (int) width, mLayoutAlignment, 1f, 0, true);
            return sl.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Unlike measureTextHeight, this initializes the paint only when none exists yet, so it
     * measures with whatever settings the last initTextPaint left; empty text gives 0.
     */
    public int measureContentHeight() {
        if (!TextUtils.isEmpty(getText())) {
            if(mTextPaint == null){
                initTextPaint();
            }
            StaticLayout sl = new StaticLayout(getText(), mTextPaint, (int) width, mLayoutAlignment, 1f, 0, true);
            return sl.getHeight();
        } else {
            return 0;
        }
    }


    public void drawText(Canvas canvas, boolean drawBackground) {
        // The paint is prepared before the early returns, so mNeedStroke and the typeface are
        // current even when nothing is drawn.
        initTextPaint();

        if (!isEditable()) return;
        if (width <= 0) return;
        // Empty text is still drawn for signature fields, where the styled span supplies the
        // visible mark.
        if (TextUtils.isEmpty(getText()) && !isSignatureField()) {
            return;
        }
        if (path == null) {
            updatePath();
        }
        if (path.isEmpty()) {
            return;
        }

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(getText(), 0, getText().length(), bounds);
        float textWidth = mTextPaint.measureText(getText());
        // A single-line box whose text is wider than the box grows to the text width plus 5,
        // unless end truncation is requested. For example, a width of 100 and a text width of 130
        // give a layout width of 135.
        float expand = 5;
        float drawX = posX;
        float drawY = posY;
        float drawW = width;
        if (mSingleLine && textWidth > drawW && !mAutoTruncateAtEnd) {
            drawW = expand + textWidth;
        }
        String value = getText();

        if (mNeedStroke) {
            // Removes one character per pass, appends "..." and measures again until the text fits
            // or nothing is left, in which case the value is just "...".
            if (mAutoTruncate && textWidth > drawW) {
                int len = value.length();
                while (textWidth > drawW && len > 0) {
                    len--;
                    value = getText().substring(0, len) + "...";
                    textWidth = mTextPaint.measureText(value);
                }
            }

            mTextPaint.setStyle(Paint.Style.STROKE);
            mTextPaint.setStrokeWidth(getStrokeWidth());
            mTextPaint.setColor(getStrokeColor());
            // The stroke layout keeps the original width and leaves out font padding, unlike the
            // fill layout.
            StaticLayout staticLayout = new StaticLayout(value, mTextPaint, Math.round(drawW), mLayoutAlignment, 1f, 0, false);

            canvas.save();
            if (verticallyCentered || mSingleLine) {
                // Splits the spare height evenly above and below. A 40-unit box holding a 24-unit
                // layout moves down by 8; a layout taller than the box gives a negative shift that
                // moves it up.
                float remainHeight = height - staticLayout.getHeight();
                drawY += remainHeight / 2f;
            }
            canvas.translate(drawX, drawY);
            staticLayout.draw(canvas);
            canvas.restore();
        } else {
            canvas.save();
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setColor(getFillColor());

            StaticLayout staticLayout;
            // API 23 and above use StaticLayout.Builder so ellipsizing and max lines can be set;
            // older versions use the constructor with the widened width plus 9.
            if (Build.VERSION.SDK_INT >= 23) {
                CharSequence csequence = value;
                if (isSignatureField()) {

                    if (TextUtils.isEmpty(value)) {
                        // Two spaces replace empty text because an exclusive-exclusive span cannot
                        // have zero length and setSpan would throw.
                        value = "  ";
                    }
                    csequence = new SpannableString(value);
                    ((SpannableString) csequence).setSpan(new StyledSpan(mTextPaint.getColor(), 3, width, height, Color.parseColor("#616161")), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Single-line boxes use drawW, which may already be widened; other boxes use the
                // box width plus 9. The end index is value.length(), so it always matches the
                // span's text.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(csequence, 0, value.length(), mTextPaint, mSingleLine ? Math.round(drawW) : Math.round(width) + 9)
                        .setAlignment(mLayoutAlignment).setLineSpacing(1, 1f)
                        .setIncludePad(true);

                if ((isFromPdfForm()) || (mAutoTruncateAtEnd && mSingleLine)) {
                    // The line height is descent minus ascent. With ascent −11 and descent 3 it is
                    // 14, so a 50-unit box allows 3 lines. This count applies only when
                    // auto-ellipsize is off and the box is multi-line; otherwise one line is
                    // allowed.
                    float lineHeight = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
                    int maxLines = (int) (height / lineHeight);
                    if (maxLines < 1) maxLines = 1;

                    builder.setEllipsize(TextUtils.TruncateAt.END)
                            .setEllipsizedWidth(Math.round(width))
                            .setMaxLines(!isAutoEllipsize() && !mSingleLine ? maxLines : 1);
                }
                staticLayout = builder.build();
            } else {
                staticLayout = new StaticLayout(value, mTextPaint, Math.round(drawW) + 9, mLayoutAlignment, 1f, 0, true);
            }
            if (verticallyCentered || mSingleLine) {
                float remainHeight = height - staticLayout.getHeight();
                drawY += remainHeight / 2f;
            }
            canvas.translate(drawX, drawY);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }

    public void drawBackground(Canvas canvas) {
        // Rebuilds the path first so it matches the current position and size, then draws the
        // translucent rounded background.
        updatePath();
        canvas.drawRoundRect(getBounds(), mBackgroundRound, mBackgroundRound, getEditPaint());
    }

    @Override
    protected Paint createStrokePaint() {
        // Returns the field as stored rather than building a new paint.
        return mStrokePaint;
    }

    protected float getTextSize() {
        return getEffectiveFontSize();
    }

    public String getTextAlignValue() {
        return textAlign;
    }

    public String getText() {
        return text;
    }

    protected Paint getEditPaint() {
        // Created once, so the stroke width used is the one at the first call; later stroke width
        // changes do not reach this paint. Alpha 64 out of 255 makes it about a quarter opaque.
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mEditPaint.setStrokeWidth(getStrokeWidth());
            mEditPaint.setColor(Color.GRAY);
            mEditPaint.setAlpha(64);
        }
        return mEditPaint;
    }

    @Override
    public SvgElement2.ElementType getType() {
        return SvgElement2.ElementType.svgText;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getOptions() {
        return options;
    }

    public TextTagData toTextTagData() {
        TextTagData tag = new TextTagData();
        tag.fillColor = getFillColor();
        tag.strokeColor = getStrokeColor();
        tag.bold = isBold();
        tag.italic = isItalic();
        tag.fontFamily = fontFamily;
        tag.fontSize = getEffectiveFontSize();
        // A null alignment is reported as "center", even though setTextAlign(null) lays text out
        // with ALIGN_NORMAL.
        tag.textAlign = textAlign == null ? "center" : textAlign;
        tag.strokeWidth = getStrokeWidth();
        return tag;
    }

    public Typeface getTypeface() {
        return toTextTagData().toTypeface();
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    public void setTextAlign(String alignValue) {
        // The value is stored as given. "start", "center" and "right" match case-sensitively,
        // "end" matches ignoring case, and any other value leaves the previous mLayoutAlignment in
        // place.
        this.textAlign = alignValue;
        if (alignValue == null) {
            mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (alignValue.equals("start")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (textAlign.equals("center")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_CENTER;
        } else if (textAlign.equals("right")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else if (alignValue.equalsIgnoreCase("end")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    @Override
    public void updatePath() {
        // Reuses the existing Path through rewind instead of allocating a new one, then adds a
        // single rectangle and hands the path to setPath.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        path.addRect(posX, posY, posX + width, posY + height, Path.Direction.CCW);
        setPath(path);
    }

    public float getHeight2() {
        return height;
    }

    public void setHeightValue(float height) {
        this.height = height;
    }

    @Override
    public void onUpdate() {
        // Builds a new TextShapeView on every call and replaces any earlier one. The copy always
        // uses start alignment, a fixed grey fill, no stroke and no vertical centering, whatever
        // this element's own style is.
        TextShapeView shape = new TextShapeView(this);

        shape.setVerticallyCentered(false);

        shape.setFontSize(fontSize);

        shape.setUniqueId(getUniqueId());
        shape.setElementId(getElementId());

        shape.setPosX(this.posX);
        shape.setPosY(this.posY);
        shape.setText(this.text);
        shape.setWidth(this.width);
        shape.setHeightValue(this.height);
        shape.setTextAlign("start");
        shape.updatePath();
        shape.setFillColor(Color.parseColor("#646466"));
        shape.setStrokeWidth(0);
        shape.setOptions(options);
        shape.setFieldName(fieldName);
        shape.setFieldFlags(fieldFlags);
        shape.setFieldExportValue(fieldExportValue);
        shape.setFromPDFForm(fromPDFForm);
        shape.setMultiline(multiline);
        shape.scaleFactor = scaleFactor;

        // The type code decides which placeholder and vertical alignment the shape gets; other
        // codes leave both unset.
        int rotation = getTypeCode();
        // Only type codes 80, 110 and 90 get a placeholder. 80 and 110 also set vertical align to
        // middle.
        switch (rotation) {
            case 80:
                shape.setPlaceholder(AppContext.getInstance().getLeftPlaceholder());
                shape.setVerticalAlign("middle");
                break;
            case 110:
                shape.setPlaceholder(AppContext.getInstance().getBottomPlaceholder());
                shape.setVerticalAlign("middle");
                break;
            case 90:
                // Type 90 keeps this element's own placeholder when one is set, and otherwise
                // uses the default.
                if (TextUtils.isEmpty(getPlaceholder())) {
                    shape.setPlaceholder(AppContext.getInstance().getDefaultPlaceholder());
                } else {
                    shape.setPlaceholder(getPlaceholder());
                }
                break;
            default:
                break;
        }

        mSvgSignElement = shape;
    }


    public float getEffectiveFontSize() {
        // Reapplies the floor of 5 to sizes that bypassed setFontSize, for example after
        // scale(0.1) turns 12 into 1.2, which reads as 5.
        return fontSize <= 5 ? 5 : fontSize;
    }

    public float getWidth() {
        return width;
    }

    public float getPosX() {
        return posX;
    }

    @Override
    public void scale(float factor) {
        // The base class scales first, then geometry and font size are multiplied here. Factor 2
        // turns posX 10 into 20 and fontSize 12 into 24; the path and the sign element are
        // refreshed afterwards.
        super.scale(factor);

        posX *= factor;
        posY *= factor;
        width *= factor;
        height *= factor;
        fontSize *= factor;

        updatePath();
        syncToSignElement();
    }

    public float getPosY() {
        return posY;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    protected void initTextPaint() {
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
        }

        // Bold and italic combine into a single Typeface style constant, with BOLD_ITALIC when
        // both are set.
        int textStyle = Typeface.NORMAL;
        if (isBold() && isItalic()) {
            textStyle = Typeface.BOLD_ITALIC;
        } else if (isBold()) {
            textStyle = Typeface.BOLD;
        } else if (isItalic()) {
            textStyle = Typeface.ITALIC;
        }
        mNeedStroke = false;
        Integer color = getFillColor();
        // With this class's getFillColor, which falls back to black, the colour is never null
        // here, so the stroke-colour fallback applies only to overriding subclasses.
        if (color == null) color = getStrokeColor();
        if (color != null) {
            mTextPaint.setColor(color);
        }

        // Stroke drawing is chosen whenever a stroke colour exists and the width is positive; that
        // path replaces the fill completely.
        if (getStrokeColor() != null && getStrokeWidth() > 0) {
            mNeedStroke = true;
        }

        if (fontFamily == null || fontFamily.equals("")) {
            mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));
        } else {
            // A named family also gets fake bold and a skew, so the weight and slant show even
            // when the created typeface has no such variant.
            Typeface face = Typeface.create(fontFamily, textStyle);
            mTextPaint.setTypeface(face);
            mTextPaint.setFakeBoldText(isBold());
            mTextPaint.setTextSkewX(isItalic() ? -0.25f : 0f); //木有斜体  就设置-0.25的skew
        }

        mTextPaint.setDither(true);
        mTextPaint.setAntiAlias(true);
        // getTextSize is overridable, so subclasses can change the drawn size without touching
        // fontSize.
        mTextPaint.setTextSize(getTextSize());
    }

    public boolean isBold() {
        // Matches case-insensitively, so both "bold", written by applyStyle, and "Bold" count.
        return "Bold".equalsIgnoreCase(fontWeight);
    }

    public boolean isSingleLine() {
        return "0".equals(multiline);
    }

    public boolean isMultilineFlagSet() {
        return "1".equals(multiline);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(fontStyle);
    }

    @Override
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isSignatureField() {
        // Requires both the PDF-form origin and non-empty options; drawText uses this to allow
        // empty text and to add the styled span.
        return isFromPdfForm() && !TextUtils.isEmpty(getOptions());
    }

    public boolean isAutoEllipsize() {
        // True for PDF-form elements whose flags have bit 0x1000 clear; flags of 4096 give false,
        // and flags of 0 give true.
        return isFromPdfForm() && ((getFlags() & 0x1000) != 4096);
    }

    @Override
    public void copyFrom(SvgElement2 e) {
        super.copyFrom(e);
        // The argument must be an SvgTextElement or the cast throws ClassCastException. The
        // paints, mLayoutAlignment, mSingleLine, the truncation flags and mSvgSignElement keep
        // this object's own values.
        SvgTextElement copyElem = (SvgTextElement) e;
        this.posX = copyElem.posX;
        this.posY = copyElem.posY;
        this.width = copyElem.width;
        this.height = copyElem.height;
        this.fontFamily = copyElem.fontFamily;
        this.textAlign = copyElem.textAlign;
        this.fontWeight = copyElem.fontWeight;
        this.fontStyle = copyElem.fontStyle;
        this.fontSize = copyElem.fontSize;
        this.text = copyElem.text;
        this.placeholder = copyElem.placeholder;
        this.verticallyCentered = copyElem.verticallyCentered;
        this.verticalAlign = copyElem.verticalAlign;
        this.fieldFlags = copyElem.fieldFlags;
        this.formFieldGroupID = copyElem.formFieldGroupID;
        this.fieldName = copyElem.fieldName;
        this.options = copyElem.options;
        this.fieldExportValue = copyElem.fieldExportValue;
        this.fromPDFForm = copyElem.fromPDFForm;
        this.multiline = copyElem.multiline;

    }

    public boolean isEditable2() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints the translucent rounded background under the text; drawSelf draws the text only.
        canvas.drawRoundRect(getBounds(), mBackgroundRound, mBackgroundRound, getEditPaint());
        drawText(canvas, true);
    }

    @Override
    public void drawSelf(Canvas canvas) {
        drawText(canvas, false);
    }

    public String buildOtherAttributes() {
        // Removes keys that getDisplayText and buildFieldAttributes already write. The removal
        // changes the shared otherAttributes map permanently, so later calls see the reduced map.
        String selfAttr;
        if (otherAttributes == null || otherAttributes.size() == 0) {
            selfAttr = "";
        } else {
            otherAttributes.remove("x");
            otherAttributes.remove("y");
            otherAttributes.remove("width");
            otherAttributes.remove("height");
            otherAttributes.remove("placeholder");
            otherAttributes.remove("formExportValue");
            otherAttributes.remove("options");
            otherAttributes.remove("fieldExportValue");
            otherAttributes.remove("fieldFlags");
            otherAttributes.remove("fieldName");
            otherAttributes.remove("fromPDFForm");
            otherAttributes.remove("singleline");

            if (otherAttributes.size() == 0) {
                return "";
            }

            Boolean isFirstItem = true;
            StringBuffer sb = new StringBuffer();
            // Keys are written raw and values are escaped. The first entry gets a leading space,
            // every entry ends with a space, and the order follows the map's iteration order.
            for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {

                Object key = entry.getKey();
                String value = StringUtils.escape(entry.getValue());

                if (isFirstItem) {
                    isFirstItem = false;
                    sb.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
                    continue;
                }

                sb.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }

            selfAttr = sb.toString();
        }
        return selfAttr;
    }

}
