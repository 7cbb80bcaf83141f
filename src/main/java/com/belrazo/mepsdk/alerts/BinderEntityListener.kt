package com.belrazo.mepsdk.alerts

import com.belrazo.binder.model.entity.Document2

/**
 * Callbacks for an observer listening to changes of entities.
 */
interface BinderEntityListener {
    /**
     * Notifies that entities were updated.
     *
     * @param entity    the list of entities updated.
     */
    fun onEntitiesUpdated(entity: List<Document2?>?)

    /**
     * Notifies that entities were added.
     *
     * @param entity     the list of entities added.
     */
    fun onEntitiesAdded(entity: List<Document2?>?)

    /**
     * Notifies that entities were removed.
     *
     * @param entity    the list of entities removed.
     */
    fun onEntitiesRemoved(entity: List<Document2?>?)
}
