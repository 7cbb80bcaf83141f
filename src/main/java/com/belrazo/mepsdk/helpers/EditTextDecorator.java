package com.belrazo.mepsdk.helpers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import app.resources.ColorIds;
import app.theme.ThemeColors;

/**
 * Gives an input field (or the layout around a search box) the decorated look that
 * FeatureFlags.isEditTextDecorationEnabled switches on: a rounded box filled with the theme's
 * surface color and outlined with its outline color.
 */
public class EditTextDecorator {
    private static final float CORNER_DP = 8f;
    private static final float STROKE_DP = 1f;

    public void decorate(View view) {
        float density = view.getResources().getDisplayMetrics().density;
        MaterialShapeDrawable background = new MaterialShapeDrawable(
                ShapeAppearanceModel.builder().setAllCornerSizes(CORNER_DP * density).build());
        background.setFillColor(ColorStateList.valueOf(
                ThemeColors.resolveColor(view, ColorIds.colorSurface, Color.WHITE)));
        background.setStroke(STROKE_DP * density,
                ThemeColors.resolveColor(view, ColorIds.colorOutline, Color.GRAY));
        ViewCompat.setBackground(view, background);
    }
}
