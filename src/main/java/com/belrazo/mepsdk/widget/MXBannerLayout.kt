/*
 * Builds the layout's own background once, at construction, from its XML attributes: a
 * GradientDrawable with rounded corners, plus the view's elevation. A surfaceLevel attribute, when
 * given, picks a Material surface colour and takes precedence over the backgroundColor and
 * backgroundAlpha attributes.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.ColorIds
import app.resources.StyleableRes
import com.google.android.material.elevation.SurfaceColors
import theme.ThemeColors
import kotlin.math.roundToInt

class MXBannerLayout(context: Context, attributeSet: AttributeSet?) : ConstraintLayout(context, attributeSet) {

    init {
        initStyle(context, attributeSet, 0)
    }

    /**
     * Uses the system display metrics, not the context's, so the density is the device default.
     */
    private fun dpToPx(dp: Float): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics)

    private fun initStyle(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(attributeSet, StyleableRes.MXBannerLayout, defStyleAttr, 0)

        // -1 means the attribute is absent.
        val surfaceLevel = typedArray.getInt(StyleableRes.MXBannerLayout_surfaceLevel, -1)

        val drawable = GradientDrawable()

        if (surfaceLevel != -1) {
            // Levels 0–5 choose the matching surface colour, and any other value falls back to
            // level 0. No alpha is applied on this branch.
            drawable.setColor(
                    when (surfaceLevel) {
                        0 -> SurfaceColors.SURFACE_0.getColor(getContext())
                        1 -> SurfaceColors.SURFACE_1.getColor(getContext())
                        2 -> SurfaceColors.SURFACE_2.getColor(getContext())
                        3 -> SurfaceColors.SURFACE_3.getColor(getContext())
                        4 -> SurfaceColors.SURFACE_4.getColor(getContext())
                        5 -> SurfaceColors.SURFACE_5.getColor(getContext())
                        else -> SurfaceColors.SURFACE_0.getColor(getContext())
                    }
            )

        } else {
            drawable.setColor(typedArray.getColor(StyleableRes.MXBannerLayout_backgroundColor, ThemeColors.resolve(context, ColorIds.bannerBackgroundColor, 0)))
            // The attribute is a fraction; for example 0.5 × 255 = 127.5 rounds to 128.
            drawable.alpha = (typedArray.getFloat(StyleableRes.MXBannerLayout_backgroundAlpha, 1f) * 255).roundToInt()
        }
        // Defaults to 6dp when the attribute is absent.
        drawable.cornerRadius = typedArray.getDimensionPixelSize(StyleableRes.MXBannerLayout_cornerRadius, dpToPx(6f).roundToInt()).toFloat()

        elevation = typedArray.getDimensionPixelSize(StyleableRes.MXBannerLayout_elevation, dpToPx(0f).roundToInt()).toFloat()

        setBackground(drawable)

        // The values have all been copied out, so the typed array can be returned to the pool.
        typedArray.recycle()
    }
}
