/*
 * A banner that inflates its layout into itself and exposes a message and two optional buttons.
 * The background is a Material shape drawable tinted with the theme's surface colour. Buttons hide
 * themselves when given empty text. show() and hide() only toggle the view's own visibility.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.ViewIds
import com.google.android.material.shape.MaterialShapeDrawable
import theme.ThemeColors

class MXBannerView(context: Context, attributeSet: AttributeSet?) : ConstraintLayout(context, attributeSet) {
    /**
     * This block runs before the lateinit declarations below. Those have no initialisers, so the
     * views assigned in initViews are not reset.
     */
    init {
        initViews(attributeSet, 0)
    }

    private lateinit var leftButton: Button
    private lateinit var rightButton: Button
    private lateinit var messageView:TextView


    private fun applyRoundedBackground(context: Context) {

          val drawable: MaterialShapeDrawable = MaterialShapeDrawable()
        drawable.setPaintStyle(Paint.Style.FILL)
        drawable.initializeElevationOverlay(context)

        val color = ThemeColors.resolve(context, ColorIds.colorSurface, 0)
        val colorStateList: ColorStateList = ColorStateList.valueOf(color)
        // The elevation is copied once, at construction. Later elevation changes are not passed to
        // the drawable by this class.
        drawable.setElevation(ViewCompat.getElevation(this))
        DrawableCompat.setTintList(drawable, colorStateList)
        ViewCompat.setBackground(this, drawable)
    }


    private fun initViews(attributeSet: AttributeSet?, defStyle: Int) {
        // Attaching to this view puts the layout's children directly inside the banner.
        val view = LayoutInflater.from(context).inflate(LayoutRes.mxbanner_view, this)

        messageView = view.findViewById(ViewIds.tv_mxbanner_message)
        leftButton = view.findViewById(ViewIds.btn_mxbanner_left)
        rightButton = view.findViewById(ViewIds.btn_mxbanner_right)

        applyRoundedBackground(context)

        // Consume clicks and long clicks so they don't reach views underneath the banner.
        setOnClickListener { view ->
            return@setOnClickListener onBannerClick(view)
        }

        setOnLongClickListener { view ->
            return@setOnLongClickListener onBannerLongClick(view)
        }
    }

    private fun onBannerClick(view: View) {
    }

    private fun onBannerLongClick(view: View): Boolean {
        return true
    }

    fun setLeftButtonRes(resId: Int, listener: View.OnClickListener?) {
        // The string is looked up immediately, so a missing resource id throws here.
        setLeftButton(context.resources.getString(resId), listener)
    }

    fun hide(){
        // Only the view's own visibility is checked, so hide() also applies before attachment or
        // while an ancestor is hidden.
        if (visibility == View.GONE) {
            return
        }
        visibility = View.GONE
    }
    fun show() {
        // isShown also requires every ancestor to be visible and the view to be attached. If an
        // ancestor is hidden, this still sets VISIBLE, which shows once the ancestor does.
        if (isShown) {
            return
        }
        visibility = View.VISIBLE
    }

    fun setLeftButton(text: CharSequence?, listener: OnClickListener?) {
        leftButton.text = text
        // A null or empty label hides the button. The listener is replaced either way, even with
        // null.
        leftButton.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        leftButton.setOnClickListener(listener)
    }

    fun setRightButtonRes(resId: Int, listener: OnClickListener?) {
        setRightButton(context.resources.getString(resId), listener)
    }

    fun setRightButton(text: CharSequence?, listener: OnClickListener?) {
        rightButton.text = text
        rightButton.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        rightButton.setOnClickListener(listener)
    }

    fun setMessage(message: CharSequence) {
        messageView.text = message
    }
}
