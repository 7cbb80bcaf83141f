/*
 * Contract for a view that handles template documents for an integration: preview, thumbnail,
 * download, open and upload, plus loading and progress state. Asynchronous operations report back
 * through onSuccess, or through onError with an integer code and a message string, instead of
 * returning values.
 */
package com.belrazo.mepsdk.action

import android.widget.ImageView
import model.ApiResponse
import model.RecipientViewRequest
import model.RecipientViewResponse
import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.mepsdk.model.EnvelopeRecipients as TemplateInfoResponse
import java.io.File

interface FileActionView {
    fun setLoading(enable: Boolean)
    fun downloadPreview(integrationInfo: IntegrationInfo, templateId: String, recipientViewRequest: RecipientViewRequest, onSuccess: (RecipientViewResponse) -> Unit, onError: (Int, String) -> Unit)
    fun loadThumbnail(integrationInfo: IntegrationInfo, templateId: String, documentId: String, item: DocumentTemplate.Document, thumbWidth: Int, imageView: ImageView)
    fun downloadFile(integrationInfo: IntegrationInfo, templateId: String, documentId: String, item: DocumentTemplate.Document, onSuccess: (File) -> Unit, onError: (Int, String) -> Unit)
    fun openFile(integrationInfo: IntegrationInfo, onSuccess: () -> Unit, onError: (Int, String) -> Unit)
    fun hideProgress()
    /**
     * Takes the target template and document ids, a document version, the envelope item data
     * fields and the file's path and name; the outcome arrives only through the callbacks.
     */
    fun uploadFile(integrationInfo: IntegrationInfo, newTemplateId: String, documentId: String, documentVersion: Long, dataFields: List<TemplateInfoResponse.EnvelopeItem>, path: String, name: String, onSuccess: (ApiResponse) -> Unit, onError: (Int, String) -> Unit)

    /**
     * Sends the action's start event again; isAuthError tells that it follows a reauthorization.
     */
    fun emitStartEvent(isAuthError: Boolean)
}
