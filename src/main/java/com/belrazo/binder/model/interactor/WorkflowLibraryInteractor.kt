/*
 * Declares setup with an optional workflow step and listener, a subscription for binder feed lists
 * through a nullable callback, and cleanup.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.WorkflowStep

interface WorkflowLibraryInteractor {

    fun setup(flow: WorkflowStep?, listener: ActivitiesListener)

    fun subscribeActivities(callback: Callback<List<BinderFeed>>?)

    fun cleanup()
}
