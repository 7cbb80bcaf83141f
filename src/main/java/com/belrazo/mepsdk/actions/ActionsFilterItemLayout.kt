/*
 * Shows one entry of an action filter list: a title, an optional divider, and either a checkbox or
 * a check icon marking selection. The host calls bind first, which stores the ActionFilterEntity
 * and draws it. setChecked and toggle then write the new state into that same entity object and
 * redraw, so the entity holds isChecked and the type that getType reports.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.actionfilter.ActionFilterEntity
import app.resources.LayoutRes
import app.resources.ViewIds

/**
 * 动作筛选项View
 *
 */
class ActionsFilterItemLayout : FrameLayout {
    /**
     * Set only by bind; setChecked, toggle, isChecked and getType read it, so calling them before
     * bind throws UninitializedPropertyAccessException.
     */
    private lateinit var mFilterEntity: ActionFilterEntity

    private lateinit var mView: View
    private lateinit var mTitle: AppCompatTextView
    private lateinit var mIcon: AppCompatImageView
    private lateinit var mDivider: View
    private lateinit var mCheckBox: MaterialCheckBox

    // Looks the child views up a second time after the three-argument constructor has done so
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Attaches the inflated layout to this view, so the returned root is this FrameLayout and
        // the lookups in initViews search its children.
        mView = LayoutInflater.from(context).inflate(LayoutRes.actions_filter_item, this, true)
        initViews()
    }

    private fun initViews() {
        mTitle = mView.findViewById(ViewIds.title)
        mIcon = mView.findViewById(ViewIds.icon)
        mDivider = mView.findViewById(ViewIds.divider)
        mCheckBox = mView.findViewById(ViewIds.checkbox)
    }

    fun bind(filterEntity: ActionFilterEntity, visibleDivider: Boolean = true) {
        this.mFilterEntity = filterEntity
        mTitle.text = this.mFilterEntity.title
        mDivider.visibility = if (visibleDivider) View.VISIBLE else View.GONE
        // Checkbox entries show their state through the checkbox; other entries show the icon only
        // while checked.
        if (this.mFilterEntity.isCheckBox) {
            mCheckBox.visibility = View.VISIBLE
            mCheckBox.isChecked = this.mFilterEntity.isChecked
        } else {
            if (this.mFilterEntity.isChecked) {
                mIcon.visibility = View.VISIBLE
            } else {
                mIcon.visibility = View.GONE
            }
        }
    }

    fun setChecked(checked: Boolean) {
        mFilterEntity.isChecked = checked
        if (mFilterEntity.isCheckBox) {
            mCheckBox.visibility = View.VISIBLE
            mCheckBox.isChecked = mFilterEntity.isChecked
        } else {
            if (mFilterEntity.isChecked) {
                mIcon.visibility = View.VISIBLE
            } else {
                mIcon.visibility = View.GONE
            }
        }
    }

    fun isChecked(): Boolean {
        return mFilterEntity.isChecked
    }

    fun toggle() {
        // Flips the stored state in place: false becomes true, and for a non-checkbox entry the
        // icon becomes visible.
        mFilterEntity.isChecked = !mFilterEntity.isChecked
        if (mFilterEntity.isCheckBox) {
            mCheckBox.visibility = View.VISIBLE
            mCheckBox.isChecked = mFilterEntity.isChecked
        } else {
            if (mFilterEntity.isChecked) {
                mIcon.visibility = View.VISIBLE
            } else {
                mIcon.visibility = View.GONE
            }
        }
    }

    fun getType(): Int {
        return mFilterEntity.type
    }
}
