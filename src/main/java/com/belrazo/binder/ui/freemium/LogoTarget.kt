/*
 * A Glide target that puts the loaded drawable into a ShapeableImageView and first removes any
 * background, such as the circle set for initials.
 */
package com.belrazo.binder.ui.freemium

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView

class LogoTarget internal constructor(view: ShapeableImageView) : CustomTarget<Drawable>() {

    private val view: ShapeableImageView

    init {
        this.view = view
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        this.view.setBackgroundDrawable(null)
        this.view.setImageDrawable(resource)
    }

    /**
     * Left empty, so the last logo stays in the view when Glide clears the request.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}
}
