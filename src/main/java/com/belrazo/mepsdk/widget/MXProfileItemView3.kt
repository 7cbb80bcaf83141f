/*
 * Compound list row with an icon, a title and one trailing element: info text, a right icon or a
 * badge. The constructor inflates the layout into this ConstraintLayout and applies the optional
 * icon and title attributes from XML. Each setter shows its own trailing view and hides the other
 * two, so the last setter called decides what the row shows.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import app.resources.LayoutRes
import app.resources.StyleableRes
import app.resources.ViewIds

import com.belrazo.binder.ui.widget.BadgeView

class MXProfileItemView3 : ConstraintLayout {
    private lateinit var titleView: TextView
    private lateinit var infoView: TextView
    private lateinit var rightIconView: AppCompatImageView
    private lateinit var badgeView: BadgeView
    private lateinit var iconView: AppCompatImageView

    /**
     * This is the only constructor, so the view is built through XML inflation or by code that
     * passes an AttributeSet, which may be null.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs, 0)
    }

    /**
     * init view for attributes
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutRes.mxprofile_item_view3, this)

        iconView = findViewById(ViewIds.mxprofile_item_icon)
        titleView = findViewById(ViewIds.mxprofile_item_title)
        infoView = findViewById(ViewIds.mxprofile_item_info)
        rightIconView = findViewById(ViewIds.mxprofile_item_right_icon)
        badgeView = findViewById(ViewIds.badge)

        // Without attributes the child views keep what the layout defines, and no styled
        // attributes are obtained or recycled.
        if (attrs == null) {
            return
        }

        val typedArray: TypedArray
        typedArray = context.obtainStyledAttributes(
            attrs,
            StyleableRes.MXProfileItemView3, defStyleAttr, 0
        )
        if (typedArray.hasValue(StyleableRes.MXProfileItemView3_icon)) {
            iconView.setImageDrawable(typedArray.getDrawable(StyleableRes.MXProfileItemView3_icon))
        }

        if (typedArray.hasValue(StyleableRes.MXProfileItemView3_title)) {
            // The title attribute is read as a resource id, so it must point to a string resource
            // and not hold literal text.
            titleView.setText(typedArray.getResourceId(StyleableRes.MXProfileItemView3_title, 0))
        }

        // Returns the TypedArray to the framework; it must not be read after this point.
        typedArray.recycle()
    }

    /**
     * Hides the info text and right icon so that only the badge shows the count.
     */
    fun setBadge(badge: Int) {
        infoView.visibility = View.GONE
        rightIconView.visibility = View.GONE
        badgeView.visibility = View.VISIBLE
        badgeView.setBadgeCount(badge)
    }

    fun setInfoText(info: CharSequence) {
        rightIconView.visibility = View.GONE
        badgeView.visibility = View.GONE
        infoView.visibility = View.VISIBLE
        infoView.text = info
    }

    fun setInfoTextDrawable(resId: Int) {
        infoView.visibility = View.GONE
        badgeView.visibility = View.GONE
        rightIconView.visibility = View.VISIBLE
        rightIconView.setImageResource(resId)
    }

    fun setTitle(resid: Int) {
        titleView.setText(resid)
    }
}
