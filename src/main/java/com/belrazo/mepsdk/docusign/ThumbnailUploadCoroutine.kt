/*
 * Builds the integration Authorization value and enqueues the page download. It returns before the
 * response arrives, and results come later through ThumbnailUploadCallback.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.model.IntegrationInfo
import kotlinx.coroutines.CoroutineScope

suspend fun uploadPageThumbnail(info : IntegrationInfo?, fileName: String, dirName: String, page: Int, scope: CoroutineScope, onSuccess: (String?) -> Unit, onError: (Int, String?) -> Unit) {
    val accessToken = DocuSignClient.generateAccessToken()
    // Authorization value sent with the page request
    val authorization = "Integration access_token=$accessToken, auth_id=${info?.getAuthId()}, base_uri=${info?.getBaseUri()}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().settings.userId, info?.getCreatorUserId())) "" else ", creator_user_id=${info?.getCreatorUserId()}"}"
    // The value ends with ", creator_user_id=<id>" only when the current user's id differs from
    // the integration's creator id. A null info puts the text null into each field.
    DocuSignClient.service.downloadTemplatePage(authorization, "image/png", info?.getAccountId(), fileName, dirName, page)
            .enqueue(ThumbnailUploadCallback(scope, onSuccess, onError, fileName, dirName, page))
}
