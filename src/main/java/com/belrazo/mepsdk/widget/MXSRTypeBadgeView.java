/*
 * A text badge whose background and text follow one color. The constructor loads and mutates the
 * background drawable once; setTypeColor then recolors it according to its drawable type and gives
 * the text the same color.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class MXSRTypeBadgeView extends androidx.appcompat.widget.AppCompatTextView {

    private Drawable typeDrawable;

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    /**
     * Clamps alpha * 255 to 0..255 and writes it into the alpha byte, keeping the RGB.
     * Example: 0.1f gives 25 (0x19), so 0xFF3366CC becomes 0x193366CC.
     */
    private int withAlpha(float alpha, int color) {
        return java.lang.Math.min(255, java.lang.Math.max(0, (int) (255.0F * alpha))) << 24 | color & 0xFFFFFF;
    }

    private void initBackground(Context context) {
        // mutate gives this view its own drawable state, so recoloring one badge does not change
        // other views that use the same resource.
        typeDrawable = ContextCompat.getDrawable(context, ResourceIdsMain.srTypeBadgeBackground).mutate();
        super.setBackground(typeDrawable);
    }

    public void setTypeColor(int color) {
        // The branches are tried in order, and a LayerDrawable reaches only the last one. There,
        // the layer with id typeBackground must be a GradientDrawable; it gets the color at 10%
        // alpha through withAlpha, a light tint behind text drawn in the full color.
        if (typeDrawable instanceof ShapeDrawable) {
            ((ShapeDrawable) typeDrawable).getPaint().setColor(color);
        } else if (typeDrawable instanceof GradientDrawable) {
            ((GradientDrawable) typeDrawable).setColor(color);
        } else if (typeDrawable instanceof LayerDrawable == false && typeDrawable instanceof ColorDrawable) {
            ((ColorDrawable) typeDrawable).setColor(color);
        } else if (typeDrawable instanceof LayerDrawable) {
            // Set the background layer color to the 0.1f alpha version of color
            ((GradientDrawable) ((LayerDrawable) typeDrawable)
                    .findDrawableByLayerId(ViewIds.typeBackground))
                    .setColor(withAlpha(0.1f, color));
        }

        // Also set the text color
        super.setTextColor(color);
    }
}
