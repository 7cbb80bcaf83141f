/*
 * Provides a horizontal toolbar for styling a text item: bold and italic toggles, duplicate and
 * delete, a color swatch that opens a color popup, an alignment cycler, and a text button pushed
 * to the right end. Every click goes through onClick, which does nothing while no
 * TextStyleListener is set. Otherwise each toggle flips its local state, refreshes its icon and
 * then reports the new value. The setters, most directly setTextTagData, load an item's current
 * style into the bar without notifying the listener.
 */
package editor.textstyle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import model.TextTagData;
import popup.PopupBuilder;
import util.ArrayUtils;

public class TextStyleBar extends LinearLayout implements View.OnClickListener {
    public interface TextStyleListener
    {
        public void onTextClicked();
        public void onFillColorChanged(final int color);
        public void onOutlineColorChanged(final int color);
        public void onBoldChanged(final boolean checked);
        public void onItalicChanged(final boolean checked);
        public void onAlignChanged(final String align);
        public void onDuplicate();
        public void onDelete();
    }

    private TextStyleListener listener;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton deleteButton;
    private ImageButton duplicateButton;
    private ImageButton alignButton;
    private ColorSwatch colorButton;
    private String fontName;
    private int fontColor;
    private PopupBuilder fontPopup;
    private PopupBuilder colorPopup;

    /**
     * Sets the cycle order for the align button: each tap moves align to the next entry and wraps
     * from end back to start.
     */
    private static final String[] ALIGNMENTS = new String[]{"start","center","end"};
    private String align = "center";
    private boolean bold = false;
    private boolean italic = false;
    /**
     * Integer.MIN_VALUE means no outline, the same value ColorSettingsView uses for a disabled
     * outline.
     */
    private int outlineColor = Integer.MIN_VALUE;

    private Button textButton;

    public TextStyleBar(final Context context)
    {
        super(context);

        setupLayout();
    }
    /**
     * Each icon button takes the theme background passed in by setupLayout, routes its clicks to
     * onClick, and is added to the bar in call order.
     */
    private ImageButton addIconButton(final int drawableId, final int backgroundDrawableId, LayoutParams params)
    {
        final ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableId));
        button.setBackgroundResource(backgroundDrawableId);
        button.setOnClickListener(this);;
        addView(button, params);
        return button;
    }
    private void updateAlignIcon()
    {
        int resId = ResourceIdsMain.icAlignCenter;
        if ("start".equalsIgnoreCase(align)) {
            resId = ResourceIdsMain.icAlignStart;
        }
        else if ("end".equalsIgnoreCase(align)) {
            resId = ResourceIdsMain.icAlignEnd;
        }
        alignButton.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }
    private void updateBoldIcon()
    {
        int resId = bold ? ResourceIdsMain.icBoldSelected : ResourceIdsMain.icBold;
        boldButton.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    private void updateItalicIcon()
    {
        int resId = italic ? ResourceIdsMain.icItalicSelected : ResourceIdsMain.icItalic;
        italicButton.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    public void hideAlignButton()
    {
        alignButton.setVisibility(GONE);
    }

    /**
     * Adds children left to right: bold, italic, duplicate, delete, the color swatch, align, a
     * Space and the text button. The Space has width 0 and weight 1, so it takes all spare width
     * and pushes the text button to the right edge.
     */
    public void setupLayout()
    {
        setBackgroundResource(ResourceIdsMain.styleBarBackground);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable item background to a resource id, which every icon
        // button and the text button use as their background.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        params.gravity = Gravity.CENTER_VERTICAL;

        boldButton = addIconButton(ResourceIdsMain.icBold, outValue.resourceId, params);
        italicButton = addIconButton(ResourceIdsMain.icItalic, outValue.resourceId, params);
        duplicateButton = addIconButton(ResourceIdsMain.icDuplicate, outValue.resourceId, params);
        deleteButton = addIconButton(ResourceIdsMain.icDelete, outValue.resourceId, params);


        // The swatch fill shows the font color and its selected stroke shows the outline color;
        // red is shown only until setFontColor or setTextTagData runs.
        colorButton = new ColorSwatch(getContext());
        colorButton.setFilledColor(Color.RED);
        colorButton.setOnClickListener(this);
        LayoutParams params2 = new LayoutParams(56, 56);

        params2.setMargins(10, 0,10,0);
        params2.gravity = Gravity.CENTER_VERTICAL;
        addView(colorButton, params2);

        alignButton = addIconButton(ResourceIdsMain.icAlignCenter, outValue.resourceId, params);
        LayoutParams params3 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        addView(new Space(getContext()), params3);
        textButton = new Button(getContext());
        textButton.setText(StringRes.textButtonTitle);
        textButton.setTextColor(Color.BLACK);
        textButton.setOnClickListener(this);;
        textButton.setBackgroundResource(outValue.resourceId);
        addView(textButton, params);

    }

    @Override
    public void onClick(View view) {
        // Without a listener the click is dropped entirely: toggles do not flip and no popup
        // opens.
        if (listener != null) {
            if (view == boldButton)
            {
                bold = !bold;
                updateBoldIcon();
                listener.onBoldChanged(bold);;
            }
            else if (view == italicButton) {
                italic = !italic;
                updateItalicIcon();
                listener.onItalicChanged(italic);
            }
            else if (view == colorButton) {
                // Closes an open popup first so repeated taps do not stack popups; a fresh
                // ColorSettingsView is then built each time from the current fontColor and
                // outlineColor.
                if (colorPopup != null && colorPopup.isShowing()) {
                    colorPopup.dismiss();
                }

                ColorSettingsView colorSettings = new ColorSettingsView(getContext(), fontColor, outlineColor);
                colorSettings.setListener(new ColorSettingsView.ColorSettingsListener() {
                    @Override
                    public void onFillColorChanged(int color) {
                        // The swatch fill always follows the new color, but fontColor is stored
                        // only while a listener is set, and the next popup starts from that stored
                        // value.
                        colorButton.setFilledColor(color);
                        if (listener != null) {
                            fontColor = color;
                            listener.onFillColorChanged(color);
                        }
                    }

                    @Override
                    public void onOutlineColorChanged(int color) {
                        // A real color turns on the swatch outline in that color;
                        // Integer.MIN_VALUE, sent when the switch is turned off, hides it.
                        if (color != Integer.MIN_VALUE) {

                            colorButton.setSelected(true);
                            colorButton.setStrokeColor(color);

                        }
                        else {
                            colorButton.setSelected(false);
                        }

                        if (listener != null) {
                            outlineColor = color;
                            listener.onOutlineColorChanged(color);
                        }
                    }
                });
                colorPopup = new PopupBuilder(colorSettings, -2, -2)
                        .withPosition(4).withAnchor(colorButton).withDismissOnTouchOutside(true).withBackground(ColorRes.popupBackground);
                // The cast to Activity means getContext() must be an Activity, or a
                // ClassCastException is thrown here.
                colorPopup.showOn(((Activity) getContext()).getWindow().getDecorView());
            }
            else if (view == alignButton) {
                // Steps align one place along ALIGNMENTS: for example, center at index 1 becomes
                // end at index 2, and end at the last index wraps to start at 0.
                int index = ArrayUtils.indexOf(ALIGNMENTS, align);
                index = index == ALIGNMENTS.length-1 ? 0 : index + 1;
                align = ALIGNMENTS[index];

                updateAlignIcon();
                listener.onAlignChanged(align);
            }
            else {
                // Any other view is matched against the three plain buttons, each of which is
                // reported without changing any state.
                if (view == textButton)
                {
                    listener.onTextClicked();
                }
                else if (view == duplicateButton) {
                    listener.onDuplicate();
                }
                else if (view == deleteButton) {
                    listener.onDelete();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Dismisses any open popup when the bar leaves the window, so no popup outlives its
        // anchor.
        if (fontPopup != null && fontPopup.isShowing()) {
            fontPopup.dismiss();
        }
        if (colorPopup != null && colorPopup.isShowing()) {
            colorPopup.dismiss();
        }
    }

    public void setAlign(String align)
    {
        this.align = align;
        updateAlignIcon();
    }

    public void setBold(boolean bold) {
        this.bold = bold;

        updateBoldIcon();
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
        colorButton.setFilledColor(fontColor);
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        updateItalicIcon();
    }

    public void setListener(TextStyleListener listener)
    {
        this.listener = listener;
    }

    /**
     * Shows an outline set from outside on the swatch the same way the popup does, without
     * notifying the listener.
     */
    public void setOutlineColor(int color)
    {
        outlineColor = color;
        if (outlineColor != Integer.MIN_VALUE) {
            colorButton.setSelected(true);
            colorButton.setStrokeColor(outlineColor);
        }
        else {
            colorButton.setSelected(false);
        }
    }

    /**
     * Loads an item's style through the setters; a null strokeColor leaves the previous
     * outlineColor and swatch stroke unchanged.
     */
    public void setTextTagData(TextTagData data)
    {
        setBold(data.bold);
        setItalic(data.italic);;
        setAlign(data.textAlign);
        setFontName(data.fontFamily);;
        setFontColor(data.fillColor);
        Integer outline = data.strokeColor;
        if (outline != null) {
            setOutlineColor(outline);;
        }
    }
}
