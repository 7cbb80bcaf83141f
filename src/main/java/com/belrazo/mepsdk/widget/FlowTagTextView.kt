/*
 * Shows one of three status tags on a shared background drawable, recoloured through a colour
 * filter. Approved and pending use the primary colour for both text and background, and warning
 * uses the secondary colour. The filters are built once per view and reused on each switch.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.resources.ColorRes
import app.res.ResourceIdsMain
import app.resources.StringRes

class FlowTagTextView(context: Context, attrs: AttributeSet?, defStyle: Int) : AppCompatTextView(
        context, attrs, defStyle
) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private val primaryCol = ContextCompat.getColor(context, ColorRes.flow_tag_primary)
    private val secondaryCol = ContextCompat.getColor(context, ColorRes.flow_tag_secondary)
    /**
     * The second argument is added to every channel, tinting the background toward the tag colour.
     */
    private val primary = LightingColorFilter(436207616, primaryCol)
    private val secondary = LightingColorFilter(436207616, secondaryCol)

    init {
        applyBackground()
    }

    private fun applyBackground(){
        setBackgroundResource(ResourceIdsMain.flow_tag_background)
    }

    fun showApprovedTag() {
        setText(StringRes.flow_tag_approved)
        setTextColor(primaryCol)
        // The filter is set on the drawable applied in init, so it replaces any filter left by the
        // previous tag.
        background.colorFilter = primary
    }

    fun showPendingTag(){
        setText(StringRes.flow_tag_pending)
        setTextColor(primaryCol)
        background.colorFilter = primary
    }

    fun showWarningTag(){
        setText(StringRes.flow_tag_warning)
        setTextColor(secondaryCol)
        background.colorFilter = secondary
    }
}
