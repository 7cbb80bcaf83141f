package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.WorkflowStep

/**
 * Template operations whose results arrive asynchronously through the listener or callback passed
 * in.
 */
interface WorkflowLibraryInteractor {

    fun addTemplate(flow: WorkflowStep, listener: ActivitiesListener)

    fun retrieveBinderList(userBinder: Callback<List<BinderFeed>>)

    fun clearTemplates()
}
