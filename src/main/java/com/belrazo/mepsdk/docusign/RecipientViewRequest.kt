/*
 * Builds a custom Authorization header from a new access token and the integration's auth fields,
 * then enqueues the envelope document download. The function returns once the call is queued. The
 * result arrives later only through a RecipientViewCallback, which calls the given lambdas in the
 * given scope.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.model.IntegrationInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope

suspend fun recipientViewRequest(
    integrationInfo: IntegrationInfo?,
    envelopeId: String,
    documentId: String,
    scope: CoroutineScope,
    successCallback: (File) -> Unit,
    failureCallback: (Int, String?) -> Unit,
    suffix: String
) {
    val tokens = DocuSignClient.generateAccessToken()
    val service = DocuSignClient.service
    val userId = MyProfileInteractorImpl.getInstance().settings.userId
    // The creator id is added only when it differs from the current user. For example, user u1
    // with creator u2 adds ", creator_user_id=u2". TextUtils.equals treats two nulls as equal.
    val creatorUserId = if (TextUtils.equals(userId, integrationInfo?.creatorUserId)) {
        ""
    } else {
        ", creator_user_id=" + integrationInfo?.creatorUserId
    }
    // The result looks like "Integration access_token=T, auth_id=A, base_uri=B" plus the optional
    // creator part. String concatenation writes null fields as the text "null".
    val authorization =
        "Integration access_token=" + tokens + ", auth_id=" + integrationInfo?.authId +
                ", base_uri=" + integrationInfo?.baseUri + creatorUserId

    service.downloadEnvelopeDocument(
        authorization,
        "application/pdf",
        integrationInfo?.accountId,
        envelopeId,
        documentId
    ).enqueue(
        RecipientViewCallback(
            scope,
            successCallback,
            failureCallback,
            envelopeId,
            documentId,
            suffix
        )
    )
}
