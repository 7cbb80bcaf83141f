/*
 * Builds a vertical panel with a fill-color palette, an outline-color palette and a switch that
 * enables the outline, and forwards color changes to a ColorSettingsListener. The current fill and
 * outline values start from the constructor arguments, and the palette listeners update them
 * before the outer listener is notified. Integer.MIN_VALUE travels through the whole path as the
 * disabled-outline value. It sets the switch's start state, decides whether the outline palette
 * reacts to taps, and is what gets reported when the switch is turned off.
 */
package editor.textstyle;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.resources.StringRes;

public class ColorSettingsView extends LinearLayout {
    public interface ColorSettingsListener
    {
        public void onFillColorChanged(int color);
        public void onOutlineColorChanged(int color);
    }
    private ColorSettingsListener listener;

    private int fillColor;
    // Integer.MIN_VALUE marks a disabled outline.
    private int outlineColor;

    /**
     * Attached only to the outline palette, so a tap there is stored as outlineColor and reported
     * through onOutlineColorChanged.
     */
    private ColorPalette.OnColorSelectedListener fillListener = new ColorPalette.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            outlineColor = color;
            if (listener != null) {
                listener.onOutlineColorChanged(color);
            }
        }
    };

    public ColorSettingsView(Context context, int fillColor, int outlineColor) {
        super(context);

        this.fillColor = fillColor;
        this.outlineColor = outlineColor;

        setPadding(20, 0, 20, 0);

        build();
    }


    public void build() {
        setOrientation(LinearLayout.VERTICAL);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView fillLabel = new TextView(getContext());
        fillLabel.setText(StringRes.fillColorTitle);

        addView(fillLabel,params);

        final ColorPalette fillPalette = new ColorPalette(getContext());

        fillPalette.setPadding(0, 10, 0, 10);
        fillPalette.setSelectedColor(fillColor);

        final ColorPalette outlinePalette = new ColorPalette(getContext());

        outlinePalette.setPadding(0, 10, 0, 10);
        // While the outline is disabled, the outline palette gets no listener, so taps on it
        // select nothing and report nothing until the switch is turned on.
        if (outlineColor != Integer.MIN_VALUE) {
            outlinePalette.setOnPanelListener(fillListener);
            outlinePalette.setSelectedColor(outlineColor);
        }

        addView(fillPalette, params);
        fillPalette.setOnPanelListener(new ColorPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                fillColor = color;
                if (listener != null) {
                    listener.onFillColorChanged(color);
                }
            }
        });

        LinearLayout l = new LinearLayout(getContext());
        TextView outlineLabel = new TextView(getContext());
        outlineLabel.setText(StringRes.outlineColorTitle);
        l.setOrientation(HORIZONTAL);
        l.addView(outlineLabel, params);

        Switch s = new Switch(getContext());
        s.setChecked(outlineColor != Integer.MIN_VALUE);
        l.addView(s, params);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off clears the marked swatch and detaches the listener.
                // Turning it on reattaches the listener but leaves outlineColor at
                // Integer.MIN_VALUE, because the switch only starts checked when the value
                // differs. The report below therefore sends MIN_VALUE until a swatch is tapped.
                if (!isChecked)
                {
                    outlineColor = Integer.MIN_VALUE;
                    outlinePalette.clearSelection();
                    outlinePalette.setOnPanelListener(null);;
                }
                else {
                    outlinePalette.setOnPanelListener(fillListener);;
                }

                if (listener != null) {
                    listener.onOutlineColorChanged(outlineColor);
                }
            }
        });

        addView(l, params);

        addView(outlinePalette, params);
    }

    public void setListener(ColorSettingsListener listener)
    {
        this.listener = listener;
    }
}
