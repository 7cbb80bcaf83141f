/*
 * A clickable text span that runs an optional action on click and is drawn without an underline.
 */
package com.belrazo.mepsdk.action

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class NoUnderlineClickableSpan(private val action: (() -> Unit)?) : ClickableSpan() {
    override fun onClick(widget: View) {
        action?.invoke()
    }

    override fun updateDrawState(ds: TextPaint) {
        // The base styling runs first, and only the underline is then turned off.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
