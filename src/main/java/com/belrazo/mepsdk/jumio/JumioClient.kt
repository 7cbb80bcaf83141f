/*
 * Calls a Jumio integration API through a Retrofit service inherited from BaseClient, and hands
 * results back through callbacks instead of return values. Each public method launches a coroutine
 * in the caller's scope, gets a fresh access token from generateAccessToken, and awaits a private
 * suspend wrapper that turns Retrofit's enqueue callback into a suspension. Network errors and
 * unsuccessful HTTP responses both resume with null. The status check then sends those to
 * onFailure with a null message. Only a status of exactly "RESPONSE_OK" reaches onSuccess.
 */
package com.belrazo.mepsdk.jumio

import app.field.FieldChangeListener
import model.InputListResponse
import model.JumioLinkRequest
import model.JumioLinkResponse
import model.TransactionResponse
import com.google.gson.GsonBuilder
import com.talmelor.service.data.FieldsDeserializer
import com.belrazo.mepsdk.api.BaseClient
import com.belrazo.util.Log
import integration.JumioApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A single shared instance; getService() and retrofit come from BaseClient, and the two overrides
 * below supply the API interface and the Gson setup that this client uses.
 */
object JumioClient : BaseClient<JumioApi>() {
    /**
     * Serializes the request with toJson and sends it with the token in the "Integration
     * access_token=" header string. Retrofit's body() is null for non-2xx responses, so an HTTP
     * error resumes with null just as a network failure does.
     */
    private suspend fun requestJumioLink(
        accessToken: String,
        request: JumioLinkRequest
    ): JumioLinkResponse? =
        suspendCancellableCoroutine { continuation ->
            val body = request.toJson().toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )
            getService().invokeJumioAction("Integration access_token=$accessToken", body).enqueue(object :
                Callback<JumioLinkResponse> {
                override fun onFailure(
                    call: Call<JumioLinkResponse>,
                    t: Throwable
                ) {
                    Log.w(
                        "JumioClient",
                        "sendCreateJumioLinkReq: error = $t"
                    )
                    // Resuming with null instead of throwing keeps the caller's status comparison
                    // as the single failure path.
                    continuation.resume(null, null)
                }

                override fun onResponse(
                    call: Call<JumioLinkResponse>,
                    response: Response<JumioLinkResponse>
                ) {
                    continuation.resume(response.body(), null)
                }
            })
        }

    /**
     * Same bridge as requestJumioLink, but with no request body; only the token header is sent.
     */
    private suspend fun requestInputList(accessToken: String): InputListResponse? =
        suspendCancellableCoroutine { continuation ->
            Log.d("JumioClient", "sendInputListRequest: ")
            getService().getJumioInputs("Integration access_token=$accessToken").enqueue(object :
                Callback<InputListResponse> {
                override fun onFailure(
                    call: Call<InputListResponse>,
                    t: Throwable
                ) {
                    Log.w(
                        "JumioClient",
                        "sendInputListRequest: error = $t"
                    )
                    continuation.resume(null, null)
                }

                override fun onResponse(
                    call: Call<InputListResponse>,
                    response: Response<InputListResponse>
                ) {
                    continuation.resume(response.body(), null)
                }
            })
        }

    // Builds {"inputs": {<field name>: {"value": ..., "is_secret": ...}}}
    private fun buildInputsJson(inputs: InputListResponse): JSONObject {
        // The "inputs" key is always present, so a null or empty input list still serializes as
        // {"inputs":{}}.
        val root = JSONObject()

        val inputsObject = JSONObject()
        root.put("inputs", inputsObject)

        inputs.inputs?.forEach { item ->
            val entry = JSONObject()
            // org.json's put with a null value removes the key, so a field without a value
            // produces an entry with no "value" member.
            entry.put("value", item.field?.value)
            entry.put("is_secret", item.isSecret)
            // A missing key falls back to "", and repeated keys overwrite earlier entries, so only
            // the last item per key is sent.
            inputsObject.put(item.field?.key ?: "", entry)
        }

        return root
    }

    /**
     * Takes an already serialized JSON string, so both transaction entry points share this one
     * request path.
     */
    private suspend fun requestTransaction(
        accessToken: String,
        inputsBody: String
    ): TransactionResponse? =
        suspendCancellableCoroutine { continuation ->
            Log.d("JumioClient", "sendCreateTransactionReq: ")
            val body = inputsBody.toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )
            getService().invokeJumioTransaction("Integration access_token=$accessToken", body).enqueue(
                object :
                    Callback<TransactionResponse> {
                    override fun onFailure(
                        call: Call<TransactionResponse>,
                        t: Throwable
                    ) {
                        Log.w(
                            "JumioClient",
                            "sendCreateTransactionReq: error = $t"
                        )
                        continuation.resume(null, null)
                    }

                    override fun onResponse(
                        call: Call<TransactionResponse>,
                        response: Response<TransactionResponse>
                    ) {
                        continuation.resume(response.body(), null)
                    }
                })
        }

    override fun createService(): JumioApi {
        return retrofit.create(JumioApi::class.java)
    }

    /**
     * Registers FieldsDeserializer for FieldChangeListener so that response values declared with
     * that type are built by the custom deserializer rather than by Gson's default reflection.
     */
    override fun createConverterFactory(): GsonConverterFactory {
        return GsonConverterFactory.create(
            GsonBuilder()
                .registerTypeAdapter(FieldChangeListener::class.java, FieldsDeserializer())
                .create()
        )
    }

    /**
     * The caller receives only the list of links, not the whole response; any failure, including a
     * network error, is reported as code 400.
     */
    fun getJumioLink(
        coroutineScope: CoroutineScope,
        content: JumioLinkRequest,
        onSuccess: (List<JumioLinkResponse.Link>?) -> Unit,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d("JumioClient", "getJumioLink: ")
        coroutineScope.launch {
            // The token is generated inside the coroutine on every call, so it is obtained before
            // the request and never reused between calls.
            val response = requestJumioLink(generateAccessToken(), content)
            if (response?.status == "RESPONSE_OK") {
                onSuccess(response.data?.links)
            } else {
                onFailure?.invoke(400, response?.message)
            }
        }
    }

    /**
     * Builds the request body from the typed input list via buildInputsJson, then maps failures to
     * 403 or 400 as explained below.
     */
    fun createTransaction(
        coroutineScope: CoroutineScope,
        inputs: InputListResponse,
        onSuccess: (TransactionResponse?) -> Unit,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d("JumioClient", "createTransaction: ")
        coroutineScope.launch {
            val accessToken = generateAccessToken()
            val inputsBody = buildInputsJson(inputs).toString()
            val response = requestTransaction(accessToken, inputsBody)
            if (response?.status == "RESPONSE_OK") {
                onSuccess(response)
            } else {
                if (onFailure != null) {
                    // A rejected Jumio token is reported as 403, any other failure as 400.
                    if (response?.status == "RESPONSE_ERROR_JUMIO_TOKEN_INVALID") {
                        // Inside this branch response is known to be non-null, because its status
                        // matched a non-null string.
                        onFailure(403, response.message)
                    } else {
                        onFailure(400, response?.message)
                    }
                }
            }
        }
    }

    /**
     * Passes the whole InputListResponse to onSuccess. That result has the shape buildInputsJson
     * reads, so it can be fed to createTransaction.
     */
    fun getInputList(
        coroutineScope: CoroutineScope,
        onSuccess: (InputListResponse?) -> Unit,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d("JumioClient", "getInputList: ")
        coroutineScope.launch {
            val response = requestInputList(generateAccessToken())
            if (response?.status == "RESPONSE_OK") {
                onSuccess(response)
            } else {
                onFailure?.invoke(400, response?.message)
            }
        }
    }

    /**
     * Sends the caller's string unchanged, with no JSON building or checking. It uses the same
     * success and 403/400 mapping as createTransaction and also logs under the "createTransaction"
     * tag.
     */
    fun createTransactionWithBody(
        coroutineScope: CoroutineScope,
        inputs: String,
        onSuccess: (TransactionResponse?) -> Unit,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d("JumioClient", "createTransaction: ")
        coroutineScope.launch {
            val response = requestTransaction(generateAccessToken(), inputs)
            if (response?.status == "RESPONSE_OK") {
                onSuccess(response)
            } else {
                if (onFailure != null) {
                    if (response?.status == "RESPONSE_ERROR_JUMIO_TOKEN_INVALID") {
                        onFailure(403, response.message)
                    } else {
                        onFailure(400, response?.message)
                    }
                }
            }
        }
    }
}
