package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.binder.model.interactor.ApiCallback
import com.belrazo.mepsdk.api.BaseClient
import com.belrazo.mepsdk.data.IntegrationInfo
import integration.DocuSignApi
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ApiResponse
import model.BaseResponse
import model.DocuSignResponse
import model.RecipientViewRequest
import model.RecipientViewResponse
import model.RespCode
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * @description The client for the DocuSign integration calls.
 */
object DocuSignClient : BaseClient() {

    private const val TAG = "DocuSignClient"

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

    /**
     * To resume a suspend thread when the response comes
     */
    private class ResumeCallback(
        private val continuation: Continuation<ApiResponse?>
    ) : Callback<ApiResponse?> {
        /**
         * A transport failure and an empty body both resume with null, so the caller cannot tell
         * them apart.
         */
        override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
            continuation.resume(response.body())
        }
    }

    /**
     * Passes the response to the error or the success callback
     * according to its status.
     */
    private class ErrorHandlingCallback(
        private val onError: (errorCode: Int, message: String?) -> Unit,
        private val onSuccess: (result: ApiResponse?) -> Unit
    ) : Callback<ApiResponse?> {
        override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
            // Only the two error statuses reach onError. A null body or any other status goes to
            // onSuccess, including non-2xx replies, whose body() Retrofit leaves null.
            when (response.body()?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" ->
                    onError(2083, response.body()?.message)

                "RESPONSE_ERROR" -> onError(
                    400,
                    response.body()?.message
                )

                else -> onSuccess(response.body())
            }
        }
    }

    /**
     * To resume a suspend thread when the response comes
     */
    private class ResponseResumeCallback(
        private val continuation: Continuation<RespCode?>
    ) : Callback<RespCode?> {
        override fun onFailure(call: Call<RespCode?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<RespCode?>, response: Response<RespCode?>) {
            continuation.resume(response.body())
        }
    }

    private class RecipientViewCallback(
        private val onSuccess: (result: RecipientViewResponse?) -> Unit,
        private val onError: (errorCode: Int, message: String?) -> Unit
    ) : Callback<RecipientViewResponse> {
        override fun onFailure(call: Call<RecipientViewResponse>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(
            call: Call<RecipientViewResponse>,
            response: Response<RecipientViewResponse>
        ) {
            Log.d(TAG, "createRecipientView: view url = $response")
            // Success is judged by HTTP status here, not by a status field, so error details are
            // read from errorBody.
            if (response.isSuccessful) {
                onSuccess(response.body())
            } else {
                try {
                    response.errorBody()?.let { errorBody ->
                        val responseJson = errorBody.string()
                        // Any read or parse failure falls through to the catch and is reported as
                        // 400 with an empty message.
                        val result: RespCode = Gson().fromJson(responseJson, RespCode::class.java)
                        when (result.status) {
                            "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                                // Only an expired refresh token or an inactive client token maps
                                // to 110001; other OAuth2 errors map to 2083.
                                if (result.errorCode == "ERROR_REFRESH_TOKEN_EXPIRED"
                                    || result.errorCode == "ERROR_CLIENT_TOKEN_INACTIVE"
                                ) {
                                    onError(110001, result.message)
                                } else {
                                    onError(2083, result.message)
                                }
                            }

                            "RESPONSE_ERROR" -> {
                                onError(400, result.message)
                            }

                            else -> {
                                onError(400, result.message)
                            }
                        }
                    }
                } catch (e: Exception) {
                    onError(400, "")
                }
            }
        }
    }

    /**
     * To resume a suspend thread when the response comes
     */
    private class VoidResultCallback(
        private val continuation: Continuation<Boolean>
    ) : ApiCallback<Void> {
        override fun onError(errorCode: Int, message: String?) {
            // Any error code collapses to false, so callers only learn whether the call completed.
            continuation.resume(false)
        }

        override fun onCompleted(response: Void?) {
            continuation.resume(true)
        }
    }

    /**
     * Create a recipient view
     *
     * @param request         The request
     * @param credentials     The DocuSign credentials
     * @param envelopeId      The envelope id
     * @param onSuccess       The callback for success
     * @param onError         The callback to handle error
     */
    fun createRecipientView(
        request: RecipientViewRequest,
        credentials: IntegrationInfo?,
        envelopeId: String,
        onSuccess: (result: RecipientViewResponse?) -> Unit,
        onError: (errorCode: Int, message: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // The token is fetched on the IO dispatcher before the request is built, because the
            // header needs it.
            val accessToken = generateAccessToken()
            val body = request.toJson()
                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            val AuthorizationHeader =
                "Integration access_token=${accessToken}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}, creator_user_id=${credentials?.creatorUserId}"
            service().createRecipientView(
                AuthorizationHeader,
                credentials?.accountId,
                envelopeId,
                body
            ).enqueue(
                RecipientViewCallback(
                    onSuccess, onError
                )
            )
        }
    }

    // Callback for deleting an envelope
    private class DeleteEnvelopeCallback(
        private val onSuccess: (() -> Unit)?,
        private val onError: ((errorCode: Int, message: String?) -> Unit)?
    ) : Callback<RespCode?> {
        /**
         * Only transport failures reach onError.
         */
        override fun onFailure(call: Call<RespCode?>, t: Throwable) {
            onError?.invoke(400, t.message)
        }

        override fun onResponse(call: Call<RespCode?>, response: Response<RespCode?>) {
            // Any HTTP reply, whatever its status or body, counts as a successful delete.
            onSuccess?.invoke()
        }
    }

    /**
     * delete the envelope
     */
    fun deleteEnvelope(
        credentials: IntegrationInfo?,
        envelopeId: String,
        onSuccess: () -> Unit,
        onError: (errorCode: Int, message: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val accessToken = generateAccessToken()

            val AuthorizationHeader =
                "Integration access_token=${accessToken}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}"
            service().deleteEnvelope(
                AuthorizationHeader,
                credentials?.accountId,
                envelopeId
            ).enqueue(DeleteEnvelopeCallback(onSuccess, onError))
        }
    }

    /**
     * Passes the start event response to the error or the success callback
     * according to its status.
     */
    private class EmitStartEventCallback(
        private val onError: (errorCode: Int, message: String?) -> Unit,
        private val onSuccess: () -> Unit
    ) : Callback<RespCode?> {
        override fun onFailure(call: Call<RespCode?>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(call: Call<RespCode?>, response: Response<RespCode?>) {
            Log.d(TAG, "emitStartEvent: result = ${response.body()}")
            when (response.body()?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" ->
                    onError(2083, response.body()?.message)

                "RESPONSE_ERROR" -> onError(
                    400,
                    response.body()?.message
                )

                else -> onSuccess()
            }
        }
    }

    /**
     * Emit start events
     *
     * @param credentials The DocuSign credentials
     * @param boardId The board id
     * @param transactionSequence The transaction sequence
     * @param onError The failure handling callback
     * @param onSuccess The success handling callback
     */
    fun emitStartEvent(
        credentials: IntegrationInfo?,
        boardId: String,
        transactionSequence: Long,
        onError: (errorCode: Int, message: String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "emitStartEvent: has credentials=${credentials != null}")
            val accessToken = generateAccessToken()
            // With null credentials nothing is sent and neither callback is ever invoked.
            credentials?.let {
                // Body example: {"board_id":"b1","transaction_sequence":42}.
                val jsonObject = JSONObject()
                jsonObject.put("board_id", boardId)
                jsonObject.put("transaction_sequence", transactionSequence)
                val body = jsonObject.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                service().startEvents(
                    "Integration access_token=$accessToken, auth_id=${it.authId}, base_uri=${it.baseUri}",
                    body
                ).enqueue(EmitStartEventCallback(onError, onSuccess))
            }
        }
    }

    /**
     * To resume a suspend thread when the response comes
     */
    private class GetDocumentCallback(
        private val continuation: Continuation<File?>,
        private val folderName: String,
        private val boardId: String,
        private val interactionId: String
    ) : Callback<ResponseBody?> {
        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            val result = response.body()
            Log.d(TAG, "getDocument: response content type = ${response.body()?.contentType()}")
            // A JSON reply holds a local document path rather than the file bytes, so the two
            // branches produce the file differently.
            if ("json" == response.body()?.contentType()?.subtype) {
                try {
                    val documentFile = Gson().fromJson(
                        response.body()?.string(),
                        DocuSignResponse::class.java
                    )
                    // The !! below is reached only when the path is non-empty.
                    if (!TextUtils.isEmpty(documentFile?.document?.path)) {
                        continuation.resume(File(documentFile?.document?.path!!))
                    } else {
                        continuation.resume(null)
                    }
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "getDocument: exception=" + e.message)
                    continuation.resume(null)
                }
            } else {
                // This cacheFile is the inherited property. The local val declared just below
                // shadows it from then on.
                val cacheFolder = File(cacheFile, folderName)
                cacheFolder.mkdirs()
                // The name is unique per board and interaction, e.g. boardId "b1" and
                // interactionId "i9" give "b1_i9".
                val cacheFile = File(cacheFolder, "${boardId}_${interactionId}")
                // An existing cached file is reused as is and never downloaded again.
                if (!cacheFile.exists()) {
                    result?.byteStream()?.let { input ->
                        FileOutputStream(cacheFile).use { fos ->
                            input.copyTo(fos)
                        }
                        // Closes the input stream; use only closes the output stream.
                        input.close()
                    }
                }
                // Resumes with the file path even when the body was null and nothing was written,
                // so the file may not exist.
                continuation.resume(cacheFile)
            }
        }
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
