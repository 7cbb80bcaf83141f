/*
 * Presenter contract for the tab picker: retry, then read, add and remove tabs.
 */
package com.belrazo.mepsdk.cobrowse

import app.ui.Presenter
import com.belrazo.mxcb.TabItem

interface TabPickerView : Presenter<PickerView, Void> {
    fun onRetry()

    fun getTabs(): List<TabItem>
    fun addTab(tab: TabItem)
    fun removeTab(tab: TabItem)
}
