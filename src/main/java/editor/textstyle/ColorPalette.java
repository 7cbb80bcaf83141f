/*
 * Shows a horizontal row of eight tappable color swatches built from PALETTE and reports which one
 * is tapped. Each swatch is created once in the constructor, uses this view as its click handler
 * and is indexed by its color in swatchByColor. Taps and setSelectedColor both clear every swatch
 * before marking one, so at most one swatch shows the selected outline. Taps report a color and
 * mark a swatch only after a listener has been set.
 */
package editor.textstyle;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class ColorPalette extends LinearLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        public void onColorSelected(final int selectedColor);
    }
    public static final int[] PALETTE = {
            0xff202020,
            0xff333366,
            0xffff0000,
            0xff0066de,
            0xffff9900,
            0xff00cc00,
            0xffffff00,
            0xff8b00ff
    };

    private OnColorSelectedListener listener;
    private ColorSwatch swatch7;
    private ColorSwatch swatch6;
    private ColorSwatch swatch5;
    private ColorSwatch swatch4;
    private ColorSwatch swatch3;
    private ColorSwatch swatch2;
    private ColorSwatch swatch1;
    private ColorSwatch swatch0;
    /**
     * Maps an ARGB value to its swatch and is filled by addSwatch; a repeated color would replace
     * the earlier entry, which the distinct PALETTE values avoid.
     */
    private Map<Integer,ColorSwatch> swatchByColor = new HashMap<Integer,ColorSwatch>(8);

    private ColorSwatch addSwatch(int color, final LayoutParams params)
    {
        final ColorSwatch swatch = new ColorSwatch(getContext());
        swatch.setFilledColor(color);

        swatch.setOnClickListener(this);
        addView(swatch, params);
        swatchByColor.put(color, swatch);
        return swatch;
    }

    public ColorPalette(Context context)
    {
        super(context);

        setupLayout();
    }

    private void setupLayout()
    {
        setOrientation(LinearLayout.HORIZONTAL);

        createSwatches();
    }

    private void createSwatches()
    {
        final int edge = 56;
        final LayoutParams params = new LayoutParams(edge, edge);
        final int margin = 5;
        params.setMargins(margin, margin, margin, margin);
        params.weight = 1f;


        // Swatches are added from index 7 down to 0, so PALETTE[7] ends up leftmost and PALETTE[0]
        // rightmost. All eight share one params object, 56 by 56 pixels with weight 1, so leftover
        // width is split evenly among them.
        swatch7 = addSwatch(PALETTE[7], params);
        swatch6 = addSwatch(PALETTE[6], params);
        swatch5 = addSwatch(PALETTE[5], params);
        swatch4 = addSwatch(PALETTE[4], params);

        swatch3 = addSwatch(PALETTE[3], params);
        swatch2 = addSwatch(PALETTE[2], params);
        swatch1 = addSwatch(PALETTE[1], params);
        swatch0 = addSwatch(PALETTE[0], params);
    }


    public void clearSelection()
    {
        swatch7.setSelected(false);
        swatch6.setSelected(false);
        swatch5.setSelected(false);
        swatch4.setSelected(false);
        swatch3.setSelected(false);
        swatch2.setSelected(false);
        swatch1.setSelected(false);
        swatch0.setSelected(false);
    }

    @Override
    public void onClick(final View view) {
        // Clearing runs even without a listener, so a tap then leaves no swatch selected; the
        // tapped swatch is marked only after the listener has been told.
        clearSelection();
        if (listener != null) {
            ColorSwatch swatch = (ColorSwatch) view;
            listener.onColorSelected(swatch.getFilledColor());
            swatch.setSelected(true);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    public void setOnPanelListener(final OnColorSelectedListener listener)
    {
        this.listener = listener;
    }

    public void setSelectedColor(int color)
    {
        clearSelection();
        // A color outside PALETTE, such as Integer.MIN_VALUE, leaves every swatch cleared.
        if (swatchByColor.containsKey(color)) {
            swatchByColor.get(color).setSelected(true);
        }
    }
}
