/*
 * Builds the Integration authorization header from a fresh access token and the integration info.
 * It then enqueues the template document download as a PDF and hands the reply to a
 * TemplateCallback, together with the scope and both callbacks. run returns once the call is
 * queued, not when the download finishes.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.model.IntegrationInfo
import kotlinx.coroutines.CoroutineScope
import java.io.File

class GetDocumentFromTemplateCoroutine(
    private val integrationInfo: IntegrationInfo?,
    private val templateId: String,
    private val documentId: String,
    private val scope: CoroutineScope,
    private val onFile: (File) -> Unit,
    private val onError: (Int, String?) -> Unit,
    private val dirName: String
) {
    suspend fun run() {
        val accessToken = DocuSignClient.generateAccessToken()
        val api = DocuSignClient.service
        val authHeader = StringBuilder().apply {
            append("Integration access_token=").append(accessToken).append(", auth_id=")
                .append(integrationInfo?.authId).append(", base_uri=").append(integrationInfo?.baseUri)
            // creator_user_id is added only when the current profile user differs from the
            // integration's creator. TextUtils.equals counts two nulls as equal.
            if (!TextUtils.equals(
                    MyProfileInteractorImpl.getInstance().settings.userId,
                    integrationInfo?.creatorUserId
                )
            ) {
                append(", creator_user_id=").append(integrationInfo?.creatorUserId)
            }
        }
        api.downloadTemplateDocument(
            authHeader.toString(),
            "application/pdf",
            integrationInfo?.accountId,
            templateId,
            documentId
        ).enqueue(
            TemplateCallback(scope, onFile, onError, templateId, documentId, dirName)
        )
    }
}
