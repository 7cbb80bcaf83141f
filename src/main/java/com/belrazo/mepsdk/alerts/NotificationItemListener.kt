package com.belrazo.mepsdk.alerts

import com.belrazo.binder.model.entity.Folder

/**
 * A listener interface for monitoring changes to a list of items.
 */

interface NotificationItemListener {
    /**
     * Lists may be null and may hold null folders, as the signatures allow.
     */
    fun onItemsLoaded(items: List<Folder?>?)
    fun onItemUpdated(entity: Folder?)
    fun onItemRemoved(entity: Folder?)
    fun onItemsUpdated(entity: List<Folder?>?)
    fun onItemsRemoved(entity: List<Folder?>?)
}
