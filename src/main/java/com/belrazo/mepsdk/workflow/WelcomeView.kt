package com.belrazo.mepsdk.workflow

import app.ui.BaseView
import com.belrazo.binder.model.entity.Workflow

/**
 * Welcome view
 */
interface WelcomeView : BaseView {
    /**
     * Show workflow data
     */
    fun showWorkflow(workflow: Workflow)

    /**
     * Show loading view
     */
    override fun showLoading()

    /**
     * Show error view
     */
    fun showError(code: Int, message: String?)
}
