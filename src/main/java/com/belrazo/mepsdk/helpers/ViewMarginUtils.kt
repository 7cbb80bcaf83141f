/*
 * Adds a View extension that sets margins. Each side defaults to its current margin, so callers
 * pass only the sides to change, as in setMargins(top = 8).
 */
package com.belrazo.mepsdk.helpers

import android.view.View
import android.view.ViewGroup

fun View.setMargins(
    left: Int =
        (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int =
        (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int =
        (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int =
        (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
) {
    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        setMargins(left, top, right, bottom)
        // Reassigning layoutParams makes the view request a new layout so the change is applied.
        // layoutParams must already be MarginLayoutParams, or the cast throws.
        this@setMargins.layoutParams = this
    }
}
