/*
 * Shows a titled filter row whose right side is a switch, a checkbox or neither, chosen by XML
 * attributes read once at inflation. switchShown and checkBoxShown record that choice, and
 * isChecked and setOnCheckedChangeListener both route through it, preferring the switch when both
 * flags are set.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.LayoutRes
import app.resources.StyleableRes
import app.resources.ViewIds
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch

internal class TimelineFilterItem(
    context: Context,
    attrs: AttributeSet?,
) : ConstraintLayout(context, attrs) {
    private lateinit var titleView: TextView
    private lateinit var switch: MaterialSwitch
    private lateinit var checkBox: MaterialCheckBox
    private lateinit var divider: MaterialDivider

    private var switchShown: Boolean = false
    private var checkBoxShown: Boolean = false

    init {
        init(context, attrs, 0)
    }

    private fun init(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
    ) {
        LayoutInflater.from(context).inflate(LayoutRes.TIMELINE_FILTER_ITEM, this)
        titleView = findViewById(ViewIds.TV_TITLE)
        switch = findViewById(ViewIds.MS_RIGHT)
        checkBox = findViewById(ViewIds.MCB_RIGHT)
        divider = findViewById(ViewIds.BOTTOM_DIVIDER)

        // Without attributes the two controls keep the layout's own visibility, and both flags
        // stay false, so isChecked reads false and writes are ignored.
        if (attrs == null) return
        val a = context.obtainStyledAttributes(attrs, StyleableRes.TIMELINE_FILTER_ITEM, defStyle, 0)
        if (a.hasValue(StyleableRes.TITLE)) {
            val titleRes = a.getResourceId(StyleableRes.TITLE, 0)
            titleView.setText(titleRes)
        }

        // Missing attributes default to no switch and no checkbox, while the divider below
        // defaults to shown.
        switchShown = a.getBoolean(StyleableRes.SWITCH_SHOWN, false)
        switch.visibility = if (switchShown) View.VISIBLE else View.GONE

        checkBoxShown = a.getBoolean(StyleableRes.CHECKBOX_SHOWN, false)
        checkBox.visibility = if (checkBoxShown) View.VISIBLE else View.GONE

        val dividerShown = a.getBoolean(StyleableRes.DIVIDER_SHOWN, true)
        divider.visibility = if (dividerShown) View.VISIBLE else View.GONE

        a.recycle()
    }

    /**
     * Reads and writes only the control chosen at construction; with neither shown, the getter
     * returns false and the setter does nothing.
     */
    var isChecked: Boolean
        get() {
            return if (switchShown) {
                switch.isChecked
            } else if (checkBoxShown) {
                checkBox.isChecked
            } else {
                false
            }
        }
        set(checked) {
            if (switchShown) {
                switch.isChecked = checked
            } else if (checkBoxShown) {
                checkBox.isChecked = checked
            }
        }

    /**
     * A listener passed while neither control is shown is dropped, and a hidden control never
     * receives one.
     */
    internal fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        if (switchShown) {
            switch.setOnCheckedChangeListener(listener)
        } else if (checkBoxShown) {
            checkBox.setOnCheckedChangeListener(listener)
        }
    }
}
