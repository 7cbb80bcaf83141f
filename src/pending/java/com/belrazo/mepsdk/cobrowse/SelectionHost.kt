package com.belrazo.mepsdk.cobrowse

import android.view.View
import com.belrazo.binder.model.entity.SessionRoster
import app.ui.Presenter

interface SelectionHost : Presenter<SelectionListener, Void> {
    
    /**
     * Null when nothing is selected.
     */
    val selectedEntity: SessionRoster?
    
    val selectedEntities: List<SessionRoster>?
    
    fun selectItemAt(position: Int)
    
    /**
     * Tells whether items can be selected.
     */
    fun isSelectionEnabled(): Boolean
    
    val selectionView: View
    
    fun selectEntity(entity: SessionRoster)
}
