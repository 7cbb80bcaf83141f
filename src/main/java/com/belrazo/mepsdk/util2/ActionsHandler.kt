/*
 * Holds entity-list hooks: show and hide do nothing, and only updateActions can be overridden.
 */
package com.belrazo.mepsdk.util2

import com.belrazo.binder.model.entity.EntityBase

open class ActionsHandler {
    fun showActions(actions: List<EntityBase>)= Unit
    fun hideActions(actions: List<EntityBase>)= Unit
    open fun updateActions(actions: List<EntityBase>) {
        throw NullPointerException()
    }
}
