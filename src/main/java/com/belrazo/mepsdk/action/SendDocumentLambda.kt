/*
 * Asks the holder's callback to download a document. On success, OpenSignedFileLambda previews
 * openedDocument; failures go to SendErrorLambda. Nothing happens when callback is null.
 */
package com.belrazo.mepsdk.action

import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.IntegrationInfo

class SendDocumentLambda(
    private val holder: ActionDetailsViewHolder,
    private val integration: IntegrationInfo,
    private val docId: String,
    private val docName: String,
    private val document: DocumentTemplate.Document,
    private val openedDocument: DocumentTemplate.Document
) : () -> Unit {
    override fun invoke() {
        holder.callback?.downloadFile(integration, docId, docName, document, OpenSignedFileLambda(openedDocument, holder), SendErrorLambda(holder, integration))
    }
}
