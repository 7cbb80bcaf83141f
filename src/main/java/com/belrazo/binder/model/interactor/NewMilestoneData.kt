/*
 * Holds the title, optional description and order number for a new milestone.
 */
package com.belrazo.binder.model.interactor

data class NewMilestoneData (public val title: String,
                             public val description: String?,
                             public val orderNum: Float)
