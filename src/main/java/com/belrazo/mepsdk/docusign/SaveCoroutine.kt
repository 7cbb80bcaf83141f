/*
 * Fetches user info for an auth result, then hands it to updateDSTag along with the given result
 * lambdas.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.mepsdk.auth.AuthResult

suspend fun save(auth: AuthResult, onSuccess: () -> Unit, onError: (Int, String?) -> Unit) {
    val authId = auth.authId
    val authToken = auth.userAccessToken
    // A missing id or token is sent as an empty string.
    val userInfo = DocuSignClient.fetchUserInfo(authId ?: "", authToken?: "")
    DocuSignClient.updateDSTag(auth.authId, userInfo, SaveResultCallback(onSuccess, onError))
}
