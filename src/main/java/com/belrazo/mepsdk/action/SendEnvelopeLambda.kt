/*
 * Starts signing from a stored response. With an envelope id, it requests a recipient view for
 * this step's action. Without one, it builds a recipient list from every step and uploads the
 * template to create an envelope, and TemplateResultLambda continues from there.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.mepsdk.model.EnvelopeRecipients as TemplateInfoResponse
import model.RecipientViewRequest
import org.json.JSONObject

class SendEnvelopeLambda(
    private val json: JSONObject,
    private val holder: ActionDetailsViewHolder,
    private val integration: IntegrationInfo,
    private val action: BinderTransaction.StepAction,
    private val transaction: BinderTransaction,
    private val step: BinderTransaction.Step
) : () -> Unit {
    override fun invoke() {
        val envelopeId = json.optString("envelope_id")
        val templateId = json.optString("template_id")
        // optString returns an empty string for a missing key, so an absent envelope_id takes the
        // template branch.
        if (!envelopeId.isNullOrEmpty()) {
            // The recipient_id comes from this action's own payload, not from the stored response.
            val recipientId = JSONObject(action.payload).optString("recipient_id")
            val binderId = transaction.customFolderNameOrDefault
            val binderSequence = transaction.sequence
            val rawSequence = step.rawSequence
            val actionId = action.id
            val recipient = RecipientViewRequest(recipientId, binderId, binderSequence, rawSequence, actionId)
            holder.createRecipientView(integration, envelopeId, recipient)
        } else {
            val recipients = ArrayList<TemplateInfoResponse.EnvelopeItem>()
            // One recipient per step, in step order, each taking its recipient_id from the first
            // action's payload. The loop variable shadows the step field, but the callback below
            // still receives the field.
            for (step in transaction.steps) {
                val payload = step.actions?.get(0)?.payload ?: ""
                val json = JSONObject(payload)
                val assignee = step.assignee
                val recipientId = json.optString("recipient_id")
                val username = assignee.displayName
                val email = assignee.email
                val userId = assignee.userId
                recipients.add(TemplateInfoResponse.EnvelopeItem(recipientId, name = username, email = email, userId = userId))
            }
            // Binder id, sequence, title and subtitle come from the transaction, so the envelope
            // matches the path used for recipient views.
            holder.callback?.uploadFile(
                integration,
                templateId,
                transaction.customFolderNameOrDefault,
                transaction.sequence,
                recipients,
                transaction.title,
                transaction.subTitle,
                TemplateResultLambda(step, holder, transaction, action, integration),
                TemplateErrorLambda(holder, integration)
            )
        }
    }
}
