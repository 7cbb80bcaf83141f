package com.belrazo.mepsdk.docusign

import integration.DocuSignApi
import com.belrazo.mepsdk.integration.IntegrationInfo
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

object DocuSignClient {

    private var INSTANCE: DocuSignApi? = null

    /**
     * The API is built on the first call and reused afterwards; the server URL must be set or the
     * !! throws.
     */
    private fun service(): DocuSignApi {
        val ins = INSTANCE
        return ins ?: RetrofitClientInstance.getClient(BuildConfig.DOCUSIGN_SERVER_URL!!)
            .create(DocuSignApi::class.java).also { INSTANCE = it }
    }


    fun validateAuth(
        scope: CoroutineScope,
        auth: IntegrationInfo?,
        onError: (Int, String?) -> Unit,
        onSuccess:() -> Unit
    ) {
        // The header carries a fresh access token plus the auth fields; a null auth puts the text
        // null in each field.
        scope.launch {
            service().getAccountAuth(
                "Integration access_token=${generateAccessToken()}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}, creator_user_id=${auth?.creatorUserId}",
                auth?.accountId
            ).enqueue(ValidateAuthCallback(onError, onSuccess))
        }
    }

    // Resumes with the response body, or with null when the request fails.
    class ContinuationCallback(private val continuation: Continuation<BaseResponse?>) :
            Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            continuation.resume(response.body())
        }
    }

    /**
     * Maps the body code to onError or onSuccess; network failures also go to onError.
     */
    class ValidateAuthCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess:() -> Unit
    ) : Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            // A network failure is reported as code 400 with the throwable's message.
            onError(400, t.message)
        }

        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            val res = response.body()
            Log.d("DocuSignClient", "validateAuth: result = $res")
            // Any other code, including a missing body, counts as success.
            when (res?.code) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    // The central OAuth error is reported as 2083 so callers can tell it apart
                    // from a plain 400.
                    onError(2083, res.message)
                }
                "RESPONSE_ERROR" -> {
                    onError(400, res?.message)
                }
                else -> {
                    onSuccess()
                }
            }
        }
    }
}
