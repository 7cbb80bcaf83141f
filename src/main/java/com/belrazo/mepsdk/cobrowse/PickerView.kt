package com.belrazo.mepsdk.cobrowse

import app.ui.BaseView

/**
 * View of the co-browse tab picker: told when the tabs change and when it is to close.
 */
interface PickerView : BaseView {
    fun onTabsUpdated()

    fun dismiss()
}
