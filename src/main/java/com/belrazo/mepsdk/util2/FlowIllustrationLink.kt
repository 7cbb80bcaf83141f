/*
 * Turns a text view found in the given root into a themed, underlined link, and tapping it starts
 * the flow illustration screen.
 */
package com.belrazo.mepsdk.util2

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import app.resources.ColorIds
import app.resources.StringRes
import app.resources.ViewIds
import theme.ThemeColors
import com.belrazo.binder.ui.flowlibrary.FlowIllustrationActivity

class FlowIllustrationLink(context: Context, root: View) {

    private val context: Context

    init {
        this.context = context
        val illustrationLink = root.findViewById<TextView>(ViewIds.illustrationLink).apply {
            setTextColor(ThemeColors.getColor(this, ColorIds.linkTextColor))
            setOnClickListener { openFlowIllustration(it) }
            text = SpannableString(context.getString(StringRes.flowIllustrationLink)).apply {
                // The span runs from 0 to the string's length, so the whole link text is
                // underlined.
                setSpan(UnderlineSpan(), 0, length, 0)
            }
        }
    }

    private fun openFlowIllustration(view: View) {
        // The clicked view is not used; the stored context builds the intent and also launches it.
        val intent = FlowIllustrationActivity.getStartIntent(context)
        context.startActivity(intent)
    }

}
