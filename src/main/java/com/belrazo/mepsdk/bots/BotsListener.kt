/*
 * Callback contract through which bot additions, updates and deletions are reported as batches of
 * records.
 */
package com.belrazo.mepsdk.bots

import com.belrazo.binder.model.entity.ResourceRecord

interface BotsListener {
    fun onBotsAdded(added: List<ResourceRecord>)
    fun onBotsUpdated(updated: List<ResourceRecord>)
    fun onBotsDeleted(deleted: List<ResourceRecord>)
}
