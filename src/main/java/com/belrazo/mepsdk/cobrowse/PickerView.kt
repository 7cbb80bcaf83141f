package com.belrazo.mepsdk.cobrowse

import app.ui.BaseView

/**
 * View told when a load starts and when it ends.
 */
interface PickerView : BaseView {
    fun onLoadStart()

    fun onLoadEnd()
}
