package com.belrazo.mepsdk.docusign

import com.belrazo.mepsdk.auth.AuthResult

suspend fun save(auth: AuthResult, onSuccess: () -> Unit, onError: (Int, String?) -> Unit) {
    val authId = auth.getAuthId()
    val authToken = auth.getUserAccessToken()
    // A missing user token is sent as an empty string rather than skipping the lookup.
    val userInfo = DocuSignClient.getUserInfo(authId, authToken?: "")
    DocuSignClient.updateDsTagAsync(auth.getAuthId(), userInfo, com.belrazo.mepsdk.docusign.SaveResultCallback(onSuccess, onError))
}
