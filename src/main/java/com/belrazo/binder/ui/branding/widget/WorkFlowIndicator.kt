/*
 * Inflates a layout that holds one image, tints the image's vector background with the theme's
 * work flow tint color, and adds the layout as a child of this frame. The constructor does this
 * once at creation.
 */
package com.belrazo.binder.ui.branding.widget

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import theme.ThemeColors
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.ViewIds

/**
 * Shows the work flow icon tinted with the theme color.
 */
class WorkFlowIndicator(context: Context, mAttributeSet: AttributeSet) : FrameLayout(context, mAttributeSet) {

    private var mContext: Context

    init {
        mContext = getContext()
        inflateAndTint()
    }

    fun inflateAndTint() {
        // Inflating with a null parent drops the root's XML layout params, so addView gives it
        // default ones.
        val rootView = LayoutInflater.from(mContext).inflate(LayoutRes.layout_work_flow_indicator, null)
        val iv = rootView.findViewById<ImageView>(ViewIds.iv_work_flow)!!
        // If the background is not a VectorDrawable, this cast throws a ClassCastException.
        val drawable = iv.background as VectorDrawable
        // The filter multiplies each channel by black, which gives zero, and then adds the tint.
        // For example, a pixel of (200,10,30) becomes exactly the tint color, and its alpha is
        // kept.
        val filter = LightingColorFilter(
            Color.BLACK,
            ThemeColors.getColor(rootView, ColorIds.work_flow_tint)
        )
        drawable.colorFilter = filter
        iv.background = drawable;
        addView(rootView)
    }
}
