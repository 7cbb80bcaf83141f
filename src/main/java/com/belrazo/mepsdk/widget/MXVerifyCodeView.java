/*
 * A row of single-character boxes for typing a verification code, built once in the constructor
 * with codeLength boxes. This view is the text watcher, key listener and focus listener of every
 * box, so all input flows back here. Each edit reports the joined code before and after to
 * CodeChangeListener, and typed characters move focus to the first empty box. The delete key
 * clears the last filled box, and focus events tell ChildFocusListener whether any box holds
 * focus. Setters of sizes, type, cursor and count update fields only; built boxes are not
 * reconfigured.
 */
package com.belrazo.mepsdk.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import theme.ThemeColors;

import util.DpUtils;

import app.resources.ColorIds;
import app.res.ResourceIdsMain;
import app.resources.StyleableRes;

public class MXVerifyCodeView extends LinearLayout implements TextWatcher, View.OnKeyListener, View.OnFocusChangeListener {

    private Context context;
    private CodeChangeListener codeChangeListener;
    private boolean showCursor;
    /**
     * Time in milliseconds of the last box cleared by the delete key; clearPreviousBox ignores
     * deletes within 100 ms of it.
     */
    private long lastDeleteTime = 0;
    private String currentCode = "";
    private String previousCode = "";
    private int codeLength;

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    private boolean errorEnabled = false;
    private InputType inputType;
    private int etWidth;
    private int etHeight;
    private ColorStateList etTextColor;
    private float etTextSize;
    private int cursorDrawableRes;
    private Drawable normalBackground;
    private Drawable errorBackground;
    private ChildFocusListener focusChangeListener;
    private boolean hasFocus = false;

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // init attrs
        TypedArray tr = context.obtainStyledAttributes(attrs, StyleableRes.MXVerifyCodeView);
        this.codeLength = tr.getInteger(StyleableRes.MXVerifyCodeView_codeLength, 4);
        // The attribute is read as an index into InputType, so its values must follow the enum's
        // declaration order.
        int inputTypePos = tr.getInt(StyleableRes.MXVerifyCodeView_inputType, InputType.NUMBER.ordinal());
        this.inputType = InputType.values()[inputTypePos];
        this.etWidth = tr.getDimensionPixelSize(StyleableRes.MXVerifyCodeView_boxWidth, 120);
        this.etHeight = tr.getDimensionPixelSize(StyleableRes.MXVerifyCodeView_boxHeight, 120);
        if (tr.hasValue(StyleableRes.MXVerifyCodeView_textColor)) {
            this.etTextColor = tr.getColorStateList(StyleableRes.MXVerifyCodeView_textColor);
        }

        // The fallback 16 is in pixels, not sp, because configureChildView applies the size with
        // COMPLEX_UNIT_PX.
        this.etTextSize = tr.getDimensionPixelSize(StyleableRes.MXVerifyCodeView_textSize, 16);
        this.cursorDrawableRes = tr.getResourceId(StyleableRes.MXVerifyCodeView_cursorDrawable, ResourceIdsMain.verifyCodeCursor);
        this.showCursor = tr.getBoolean(StyleableRes.MXVerifyCodeView_showCursor, true);
        tr.recycle();

        // Both templates must exist before addChildViews: configureChildView copies
        // normalBackground into each box, and setErrorEnabled later copies either one.
        normalBackground = createBackgroundSelector();
        errorBackground = createErrorBackground();
        addChildViews();
    }

    /**
     * Each setText fires the watcher, so the listener hears one change per box. Focus then returns
     * to the first box, since every box is now empty.
     */
    public void clearCode() {
        int i = 0;
        final int count = this.getChildCount();
        for (; i < count; i++) {
            final View view = this.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText) view).setText("");
            }
        }
        focusFirstEmpty();
    }

    /**
     * Scans from the last box backwards, empties the first filled box it meets and focuses it; if
     * every box is empty, nothing happens. onKey does not check the key action, so a press and its
     * release both arrive. With boxes 1 to 3 filled and both events within 100 ms, only box 3 is
     * cleared.
     */
    private void clearPreviousBox() {
        long now = System.currentTimeMillis();
        for (int i = codeLength - 1; i >= 0; i--) {
            EditText et = ((EditText) this.getChildAt(i));
            if (et.getText().length() >= 1 && ((now - lastDeleteTime) > 100)) {
                et.setText("");
                et.setCursorVisible(true);
                et.requestFocus();
                lastDeleteTime = now;
                return;
            }
        }
    }

    private void configureChildView(EditText editText, int index) {
        int margin = DpUtils.dpToPx(getContext(), 8f);
        // The width is WRAP_CONTENT with weight 1, so the boxes split the row's spare width
        // evenly; etWidth is not used for the box itself.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, etHeight);
        if (index != this.codeLength - 1) {
            layoutParams.setMarginEnd(margin);
        }
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 1.0F;
        editText.setLayoutParams(layoutParams);
        editText.setGravity(Gravity.CENTER);
        editText.setId(index);
        editText.setCursorVisible(this.showCursor);
        editText.setEms(1);
        if (this.etTextColor != null) {
            editText.setTextColor(this.etTextColor);
        }

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.etTextSize);
        editText.setMaxLines(1);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

        switch (this.inputType) {
            case NUMBER:
                editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            case NUMBERPASSWORD:
                editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case TEXT:
                editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                break;
            case TEXTPASSWORD:
                editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
        }

        editText.setPadding(0, 0, 0, 0);
        // Each box gets its own copy from the constant state. A single shared drawable would show
        // the focused border on every box as soon as any one had focus.
        editText.setBackground(normalBackground.getConstantState().newDrawable());

        // Set the cursor drawable through reflection.
        try {
            Field f;
            Object obj;
            f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            obj = this.cursorDrawableRes;
            f.set(editText, obj);
        } catch (Exception ignored) {
        }

        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        editText.setOnKeyListener(this);
    }

    /**
     * code must be at least as long as the box count, or substring throws. Each setText fires the
     * watcher, which moves focus along as the boxes fill.
     */
    private void fillCode(String code) {
        final int childCount = this.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final EditText child = (EditText) this.getChildAt(index);
            child.setText(code.substring(index, index + 1));
        }
    }

    /**
     * Find focus to the first child EditText which didn't contain any text.
     * The cursor is hidden on every filled child before it.
     */
    private void focusFirstEmpty() {
        // If every box is filled, no box is given focus and all cursors end up hidden.
        final int childCount = this.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final EditText child = (EditText) this.getChildAt(index);
            if (child.getText().length() < 1) {
                child.setCursorVisible(true);
                child.requestFocus();
                return;
            }

            child.setCursorVisible(false);
        }
    }

    /**
     * A 2dp stroke in the theme's error color on a transparent fill. It has a single state, so
     * focused and disabled boxes look the same while the error is shown.
     */
    private Drawable createErrorBackground() {
        int errorColor = ThemeColors.getColor(this, ColorIds.codeBoxBorderError);
        int radius = (int) DpUtils.dpToPx(getContext(), 3.0f);
        int strokeWidth = (int) DpUtils.dpToPx(getContext(), 2.0f);

        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(0, 0, 0, 0));
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setStroke(strokeWidth, errorColor);

        return shape;
    }

    private Drawable createBackgroundSelector() {
        int normalColor = ThemeColors.getColor(this, ColorIds.codeBoxBorderNormal);
        int accentColor = ThemeColors.getColor(this, ColorIds.codeBoxBorderFocused);
        int disabledColor = ThemeColors.getColor(this, ColorIds.codeBoxBorderDisabled);
        int radius = (int) DpUtils.dpToPx(getContext(), 3.0f);
        int strokeWidth = (int) DpUtils.dpToPx(getContext(), 1.0f);

        final GradientDrawable disabledShape = new GradientDrawable();
        disabledShape.setColor(Color.argb(0, 0, 0, 0));
        disabledShape.setShape(GradientDrawable.RECTANGLE);
        disabledShape.setCornerRadius(radius);
        disabledShape.setStroke(strokeWidth, disabledColor);
        // An alpha of 96 out of 255, about 38%, dims the disabled border.
        disabledShape.setAlpha(96);

        final GradientDrawable selectedShape = new GradientDrawable();
        selectedShape.setColor(Color.argb(0, 0, 0, 0));
        selectedShape.setShape(GradientDrawable.RECTANGLE);
        selectedShape.setCornerRadius(radius);
        selectedShape.setStroke((int) DpUtils.dpToPx(getContext(), 2.0f), accentColor);

        final GradientDrawable normalShape = new GradientDrawable();
        normalShape.setColor(Color.argb(0, 0, 0, 0));
        normalShape.setShape(GradientDrawable.RECTANGLE);
        normalShape.setCornerRadius(radius);
        normalShape.setStroke(strokeWidth, normalColor);

        final StateListDrawable bg = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so a disabled box shows the disabled
        // border even when focused. The empty state set comes last and matches every other case.
        bg.addState(new int[]{-android.R.attr.state_enabled}, disabledShape);
        bg.addState(new int[]{android.R.attr.state_focused}, selectedShape);
        bg.addState(new int[]{}, normalShape);

        return bg;
    }

    private void addChildViews() {
        int i = 0;
        // i is incremented inside the call, so i == 1 right after the first box. Only that box is
        // made focusable explicitly and given the paste callback.
        while (i < this.codeLength) {
            final PasteEditText pasteEditText = new PasteEditText(context);
            this.configureChildView(pasteEditText, i++);
            this.addView(pasteEditText);
            if (i != 1) {
                continue;
            }

            pasteEditText.setFocusable(true);
            pasteEditText.setPasteListener(this::pasteFromClipboard);
        }
    }

    /**
     * Empty boxes add nothing, so the result can be shorter than codeLength and does not show
     * where the gaps are: boxes "1", "", "3", "" give "13".
     */
    private String getCode() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < codeLength; i++) {
            String codeNum = ((EditText) this.getChildAt(i)).getText().toString();
            builder.append(codeNum);
        }

        return builder.toString();
    }

    /**
     * Fills the boxes only when the first clip item's text length equals codeLength and
     * Long.parseLong accepts it. With 4 boxes, "1234" fills them, "12a4" throws
     * NumberFormatException, which is printed and ignored, and "12345" is skipped.
     */
    private void pasteFromClipboard() {
        String txt = "";
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData pasteData =  clipboard.getPrimaryClip();
        if (pasteData != null && pasteData.getItemAt(0) != null && pasteData.getItemAt(0).getText() != null) {
            txt = pasteData.getItemAt(0).getText().toString();
        }
        if (!TextUtils.isEmpty(txt) && txt.length() == this.codeLength) {
            try {
                Long.parseLong(txt);
                fillCode(txt);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only an edit that leaves text moves focus forward; clearing a box leaves focus where
        // clearPreviousBox put it.
        if (s.length() != 0) {
            focusFirstEmpty();
        }
        currentCode = getCode();
        if (codeChangeListener != null) {
            codeChangeListener.onCodeChanged(previousCode, currentCode);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs before each edit in any box, so previousCode holds the code as it was just before
        // the change that afterTextChanged reports.
        previousCode = getCode();
    }

    public int getEtHeight() {
        return etHeight;
    }

    public int getmCursorDrawable() {
        return cursorDrawableRes;
    }

    public InputType getmEtInputType() {
        return inputType;
    }

    public int getmEtNumber() {
        return codeLength;
    }

    public ColorStateList getmEtTextColor() {
        return etTextColor;
    }

    public float getmEtTextSize() {
        return etTextSize;
    }

    public int getmEtWidth() {
        return etWidth;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Handle the hasFocus
        int count = this.getChildCount();
        // Focus events can arrive while addChildViews is still adding boxes; returning early keeps
        // the loop from reading boxes that do not exist yet.
        if (count < codeLength) {return;}

        boolean focus = false;
        for (int i = 0; i < codeLength; i++) {
            if (((EditText) getChildAt(i)).hasFocus()) {
                focus = true;
                break;
            }
        }

        // Listeners hear only changes in the combined state, so focus moving from one box to
        // another gives no call while some box still reports focus.
        if (focus != this.hasFocus) {
            this.hasFocus = focus;
            if (focusChangeListener != null) {
                focusChangeListener.onChildFocusChanged(focus);
            }
        }

        // This checks the parameter, not the field: whenever a box gains focus, focus is
        // redirected to the first empty box. With only box 1 filled, tapping box 4 moves focus to
        // box 2.
        if (hasFocus) {
            focusFirstEmpty();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // On delete, clear the last filled box and move the focus to it.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            clearPreviousBox();
            // Returning true consumes the delete key, so the box's own deletion does not also run;
            // other keys reach the box as usual.
            return true;
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // With 0 or 1 box there is no gap to size, and the divisor below would be zero.
        if (codeLength <= 1) {
            return;
        }

        // Half of the free space between two boxes; used as margins when it is below 8dp.
        final float padding = (width - etWidth * codeLength) / ((codeLength - 1) * 2f);
        if (padding < DpUtils.dpToPx(getContext(), 8f) && padding > 0) {
            int childCount = this.getChildCount();

            for (int i = 0; i < childCount; i++) {
                final View child = this.getChildAt(i);
                final ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params instanceof LayoutParams) {
                    LayoutParams tmp = (LayoutParams) params;

                    tmp.leftMargin = (i == 0 ? 0 : (int) padding);
                    tmp.rightMargin = (i == codeLength - 1 ? 0 : (int) padding);
                    child.setLayoutParams(tmp);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            this.getChildAt(i).setEnabled(enabled);
        }
    }

    public void setErrorEnabled(boolean enabled) {
        // Returning early skips building fresh background copies for every box when the state has
        // not changed.
        if (errorEnabled == enabled) {
            return;
        }

        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = this.getChildAt(i);
            if (view instanceof EditText) {
                if (enabled) {
                    view.setBackground(errorBackground.getConstantState().newDrawable());
                } else {
                    view.setBackground(normalBackground.getConstantState().newDrawable());
                }
            }
        }

        this.errorEnabled = enabled;
    }

    public void setEtHeight(int etHeight) {
        this.etHeight = etHeight;
    }

    public void setOnChildFocusChangeListener(ChildFocusListener listener) {
        this.focusChangeListener = listener;
    }

    public void setOnCodeChangeListener(CodeChangeListener codeChangeListener) {
        this.codeChangeListener = codeChangeListener;
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    public void setmCursorDrawable(int mCursorDrawable) {
        this.cursorDrawableRes = mCursorDrawable;
    }

    public void setmEtInputType(InputType mEtInputType) {
        this.inputType = mEtInputType;
    }

    /**
     * Does not add or remove boxes, but getCode, clearPreviousBox, onFocusChange, onMeasure and
     * pasteFromClipboard all read codeLength.
     */
    public void setmEtNumber(int mEtNumber) {
        this.codeLength = mEtNumber;
    }

    public void setmEtTextColor(ColorStateList mEtTextColor) {
        this.etTextColor = mEtTextColor;
    }

    public void setmEtTextSize(float mEtTextSize) {
        this.etTextSize = mEtTextSize;
    }

    public void setmEtWidth(int mEtWidth) {
        this.etWidth = mEtWidth;
    }

    /**
     * Called with true when focus enters the row from outside, and with false when it leaves every
     * box.
     */
    public interface ChildFocusListener {
        void onChildFocusChanged(boolean hasFocus);
    }

    public interface CodeChangeListener {
        /**
         * The listener when the code change.
         *
         * @param previousCode the code before the change.
         * @param currentCode  latest code.
         */
        void onCodeChanged(String previousCode, String currentCode);
    }

    /**
     * The declaration order gives the ordinals that the XML attribute maps to, so reordering the
     * constants changes what each attribute value means.
     */
    public enum InputType {
        NUMBER, NUMBERPASSWORD, TEXT, TEXTPASSWORD
    }

}
