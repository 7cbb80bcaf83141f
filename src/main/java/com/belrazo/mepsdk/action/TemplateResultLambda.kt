/*
 * Handles the response of the template upload. It looks up this step's recipient id in the
 * envelope's recipient map and, when an envelope id came back, requests a recipient view for the
 * step's action.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.model.IntegrationInfo
import model.ApiResponse
import model.RecipientViewRequest

class TemplateResultLambda(
    private val step: BinderTransaction.Step,
    private val holder: ActionDetailsViewHolder,
    private val transaction: BinderTransaction,
    private val action: BinderTransaction.StepAction,
    private val integration: IntegrationInfo
) : (ApiResponse?) -> Unit {
    override fun invoke(envelope: ApiResponse?) {
        if (envelope != null) {
            val envelopeObj = envelope.envelopeSource
            val recipientIds = envelopeObj?.recipientIds
            // The map is keyed by the step's raw sequence as a string; for example, rawSequence 2
            // looks up key "2". A missing entry leaves recipientId null.
            val recipientId = if (envelopeObj != null && recipientIds != null) recipientIds[step.rawSequence.toString()] else null
            val recipient = RecipientViewRequest(
                recipientId,
                transaction.customFolderNameOrDefault,
                transaction.sequence,
                step.rawSequence,
                action.id
            )
            val envelopeId = envelope.envelopeSource?.envelopeId
            // A null response or a missing envelope id ends the flow without a view request.
            if (envelopeId != null) {
                holder.createRecipientView(integration, envelopeId, recipient)
            }
        }
    }
}
