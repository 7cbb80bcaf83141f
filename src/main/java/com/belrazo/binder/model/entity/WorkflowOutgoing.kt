/*
 * Exposes an outgoing link of a workflow step as an entity, reading its integrations text and
 * sequence number from stored fields by key.
 */
package com.belrazo.binder.model.entity

class WorkflowOutgoing : EntityBase {

    constructor(objectId: String?, id: String?) : super(objectId, id) {}

    constructor() : super("", "") {}

    /**
     * Returns the intergations
     */
    fun getIntegrations(): String {
        return getString("integrations")
    }

    /**
     * Returns the sequence
     */
    fun getSequence(): Long {
        return getLong2("sequence")
    }
}
