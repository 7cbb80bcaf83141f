/*
 * An image view whose background is built once, at construction, from XML attributes: a
 * GradientDrawable with a colour, alpha and corner radius. The colour defaults to the theme's
 * image background colour.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import app.resources.ColorIds
import app.resources.StyleableRes
import theme.ThemeColors
import kotlin.math.roundToInt

class MXCompatImageView(context: Context, attributeSet: AttributeSet?) : AppCompatImageView(
    context, attributeSet
) {
    init{
        initStyle(context, attributeSet, 0)
    }

    private fun dpToPx(dp: Float):Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics)

    private fun initStyle(context: Context, attributeSet: AttributeSet?, defStyleAttr:Int){
        val typedArray = context.obtainStyledAttributes(attributeSet, StyleableRes.MXCompatImageView, defStyleAttr, 0)

        val drawable = GradientDrawable()

        drawable.setColor(typedArray.getColor(StyleableRes.MXCompatImageView_backgroundColor, ThemeColors.resolve(context, ColorIds.imageBackgroundColor, 0)))
        // The alpha attribute is a 0..1 fraction; for example 0.25 × 255 = 63.75 rounds to 64.
        drawable.alpha = (typedArray.getFloat(StyleableRes.MXCompatImageView_backgroundAlpha, 1f)*255).roundToInt()
        // The default radius is 0, giving square corners unless the attribute is set.
        drawable.cornerRadius = typedArray.getDimensionPixelSize(StyleableRes.MXCompatImageView_cornerRadius, dpToPx(0f).roundToInt()).toFloat()
        setBackground(drawable)

        typedArray.recycle()
    }
}
