/*
 * Holds one action row with identity fields fixed at construction; title, subtitle and checked are
 * mutable and left out of data-class equality.
 */
package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.entity.EntityBase

data class ActionEntity(
        val binderId: String? = null,
        val feedSequence: Long? = 0L,
        val type: String? = null,
        val entity: EntityBase? = null) {
    var title: String? = null
    var subtitle: String? = null
    var checked: Boolean? = false
}
