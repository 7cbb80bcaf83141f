package com.belrazo.mepsdk.cobrowse

import android.view.View
import com.belrazo.binder.model.entity.SessionRoster
import app.ui.Presenter

interface SelectionHost : Presenter<SelectionListener, Void> {
    
    /**
     * The roster in control, or the presenter's when no joined roster holds it; not null.
     */
    fun getSelectedEntity(): SessionRoster
    
    fun getSelectedEntities(): List<SessionRoster>
    
    fun selectItemAt(position: Int)
    
    /**
     * Tells whether items can be selected.
     */
    val isSelectionEnabled: Boolean
    
    val selectionView: View
    
    fun selectEntity(entity: SessionRoster)
}
