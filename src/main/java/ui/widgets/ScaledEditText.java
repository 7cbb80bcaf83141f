/*
 * Edits the text of one SVG text element in place and keeps the element in step with every
 * keystroke. AppContext's mode decides whether the placeholder (mode 1) or the real text is shown
 * and written back. Each change is capped to the box, copied into the element, used to resize the
 * element and then reported to the ShapesHost and the optional listener. Drawing paints an outline
 * pass and a fill pass from the element's own colors, and in mode 4 touches are not handled.
 */
package ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.annotation.svg.SvgTextElement;
import com.annotation.svg.SvgTextElement2;

import core.AppContext;
import signature.SignatureHelper;
import shapes.ShapesHost;

public class ScaledEditText extends EditText {

    public interface TextChangeListener {
        public void onChanged();
    }

    private SvgTextElement textItem;
    private ShapesHost host;
    private TextChangeListener actionListener;
    private float scale = 1.0f;

    public ScaledEditText(Context context, SvgTextElement textItem, ShapesHost host) {
        super(context);
        this.textItem = textItem;
        this.host = host;
        this.setPadding(0, 0, 0, 0);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (AppContext.getInstance().getMode() == 1) {
            this.setHint(textItem.getPlaceholder());
        } else {
            this.setText(textItem.getText());
        }
    }

    private void moveCursorToEnd() {
        setSelection(getText().length());
    }

    /**
     * @return whether the box is too low for more than one line
     */
    public boolean isCompact() {
        // Before layout the height is 0, which counts as not compact.
        if (getHeight() == 0) {
            return false;
        }
        // The height is compared in unscaled units: 28 px at scale 2 gives 14, which is compact in
        // mode 1 or 4 unless the element comes from a PDF form.
        return !textItem.isFromPdfForm()
                && getHeight() / scale <= 14
                && (AppContext.getInstance().getMode() == 4
                        || AppContext.getInstance().getMode() == 1);
    }

    public void refresh() {

        setTextColor(textItem.getFillColor());
        float size = textItem.getEffectiveFontSize();
        float height = textItem.getHeight2();
        // Only in mode 2 is a font taller than the box shrunk, to three quarters of the box
        // height, and saved back to the element: height 20 with size 24 gives 15. Other modes keep
        // the larger size.
        if (size > height) {
            if (AppContext.getInstance().getMode() == 2) {
                size = height * 0.75f;
                textItem.setFontSize(size);
            }
        }
        // The element's font size is used as pixels.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        this.setTypeface(textItem.getTypeface());

        if (AppContext.getInstance().getMode() == 1) {
            this.setText(textItem.getPlaceholder());
        } else {
            this.setText(textItem.getText());
        }
        // Posted so the cursor moves only after setText and the text change it triggers have
        // finished.
        post(() -> {
            moveCursorToEnd();
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks for the Done action key after the default connection is built.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return connection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        float size = textItem.getEffectiveFontSize();
        paint.setTextSize(size);

        if (textItem.getStrokeColor() != null
                && textItem.getStrokeColor().intValue() != Integer.MIN_VALUE
                && textItem.getStrokeWidth() > 0) {
            setTextColor(textItem.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(textItem.getStrokeWidth());
            super.onDraw(canvas);
        }

        setTextColor(textItem.getFillColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The field is still null while the superclass constructor runs, so any text change
        // reported from there is ignored.
        if (textItem == null) {
            return;
        }

        // Fixed-size types keep their dimensions. Others are measured unconstrained: measured
        // width plus 50 goes to setWidth, measured height to setHeightValue.
        if (!TextUtils.isEmpty(text) && !SignatureHelper.isFixedSizeType(textItem.getTypeCode())) {
            measure(0, 0);
            textItem.setWidth(getMeasuredWidth() + 50);
            textItem.setHeightValue(getMeasuredHeight());
        }
        String currentText = "";
        if (getText() != null) {
            currentText = getText().toString();
        }
        if (getLayout() != null) {
            // When text on more than one line exceeds the maximum height, the last character is
            // dropped and the method returns; setText re-enters this method, which writes back the
            // shortened text instead.
            if (getLayout().getLineCount() > 1 && !isCompact()) {
                if (getLayout().getHeight() > getMaxHeight()) {
                    setText(currentText.substring(0, currentText.length() - 1));
                    setSelection(getText().length());
                    return;
                }
            } else if (isCompact() || textItem.isEditable2()) {
                if (getPaint().measureText(currentText)
                        + 18.0f > getMaxWidth()) {
                    float width = getMaxWidth() - 18.0f;
                    int count = getPaint().breakText(currentText, true, width, null);
                    setText(currentText.substring(0, count));
                    setSelection(count);
                    return;
                }
            }
        }
        // Mode 1 edits the placeholder; every other mode edits the text.
        if (AppContext.getInstance().getMode() == 1) {
            textItem.setPlaceholder(currentText);
        } else {
            textItem.setText(currentText);
        }
        // Type code 90 is expected to be an SvgTextElement2, and resizing runs only while the view
        // is attached to a window.
        if (textItem.getTypeCode() == 90) {
            if (isAttachedToWindow()) {
                if (isCompact() || textItem.isEditable2()) {
                    // Single-line box: widen it to fit the text
                    float newWidth = getPaint().measureText(currentText) + 18.0f;
                    ((SvgTextElement2) textItem).resizeWidth(newWidth);
                } else {
                    ((SvgTextElement2) textItem).autoSize();
                }
            }
        }
        // Reached only after the write-back, so the host and listener see the new content.
        host.onContentChanged();
        if (actionListener != null) {
            actionListener.onChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches unconsumed in mode 4, so the view does not react to them.
        if (AppContext.getInstance().getMode() == 4) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * @param actionListener the actionListener to set
     */
    public void setActionListener(TextChangeListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * @param scale the scale to set
     */
    public void setScale(float scale) {
        // Only isCompact reads the scale.
        this.scale = scale;
    }

}
