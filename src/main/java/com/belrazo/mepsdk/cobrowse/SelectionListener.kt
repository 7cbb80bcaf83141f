/*
 * View callbacks for a cleared selection, a clicked position, and a roster checked or unchecked.
 */
package com.belrazo.mepsdk.cobrowse

import com.belrazo.binder.model.entity.SessionRoster
import app.ui.BaseView

interface SelectionListener : BaseView {

    fun onSelectionCleared()

    fun onItemClicked(position: Int)

    fun onItemChecked(entity: SessionRoster, checked: Boolean)
}
