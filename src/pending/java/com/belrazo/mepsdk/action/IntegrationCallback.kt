package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import org.json.JSONObject

/**
 * The host of an integration action's details: reconnects the app, checks its connection and
 * launches the step's action.
 */
interface IntegrationCallback {
    fun doIntegrationAppReconnected()

    fun downloadAttachments(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)

    fun createServiceUrl(
        customData: JSONObject,
        formData: String?,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    )
}
