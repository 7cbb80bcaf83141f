package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import org.json.JSONObject

/**
 * The host of an action's details: checks the integration's connection, submits the step's
 * action and reconnects the integration app.
 */
interface TransactionCallbacks {
    fun uploadAttachments(
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    )

    fun onTransactionChanged()

    /**
     * Receives the step and chosen action together with the JSON payload to submit.
     */
    fun submitStepAction(
        payload: JSONObject,
        stepId: String,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    )

    fun doIntegrationAppReconnected()
}
