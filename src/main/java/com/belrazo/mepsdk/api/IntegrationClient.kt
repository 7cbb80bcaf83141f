/*
 * Sends two integration requests through a Retrofit service and turns each reply into caller
 * callbacks. Each method launches a coroutine in the caller's scope, gets an access token from
 * generateAccessToken, puts it into a header string and enqueues the call, so the result arrives
 * later on Retrofit's callback rather than in the coroutine. Success means the parsed body has
 * code "RESPONSE_OK"; anything else, including transport errors, reaches onFailure with the fixed
 * code 500.
 */
package com.belrazo.mepsdk.api

import dto.BaseResponse
import response.ActionResponse
import com.belrazo.util.Log
import integration.FrameworkApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object IntegrationClient : BaseClient<FrameworkApi>() {
    private const val TAG = "IntegrationClient"

    /**
     * Supplies the FrameworkApi proxy created from the inherited retrofit instance.
     */
    override fun createService(): FrameworkApi = retrofit.create(FrameworkApi::class.java)

    fun checkIntegration(
        coroutineScope: CoroutineScope,
        authId: String,
        userId: String,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?,
    ) {
        coroutineScope.launch {
            val token = generateAccessToken()
            // For token abc and user u1 the header value is "Integration access_token=abc,
            // creator_user_id=u1"; authId is passed as a separate argument.
            getService().getConnection("Integration access_token=$token, creator_user_id=$userId", authId).enqueue(object: Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Log.w(TAG, "forwardRequest: error = $t")
                    onFailure?.invoke(500, t.message)
                }

                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    // Retrofit gives a null body for a non-2xx reply or an empty body, so the
                    // check fails and onFailure receives (500, null).
                    val resp = response.body()
                    Log.d(TAG, "queryConnectionsByAuthId: resp = ${resp?.code}")
                    if (resp?.code == "RESPONSE_OK")
                        onSuccess?.invoke()
                    else
                        onFailure?.invoke(500, resp?.message)
                }
            })
        }
    }

    fun submitAction(
        coroutineScope: CoroutineScope,
        appId: String,
        body: JSONObject,
        onResponse: ((ActionResponse.Data?) -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?,
    ) {
        coroutineScope.launch {
            val token = generateAccessToken()
            // The JSON object is serialized once into a UTF-8 JSON request body; unlike
            // checkIntegration, the header carries no creator_user_id.
            getService().invokeAction("Integration access_token=$token", appId,
                body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            ).enqueue(object: Callback<ActionResponse> {
                override fun onFailure(call: Call<ActionResponse>, t: Throwable) {
                    Log.w(TAG, "forwardRequest: error = $t")
                    onFailure?.invoke(500, t.message)
                }

                override fun onResponse(
                    call: Call<ActionResponse>, response: Response<ActionResponse>
                ) {
                    val resp = response.body()
                    if (resp?.code == "RESPONSE_OK")
                        // Data may be null even on success, and the callback receives it as is.
                        onResponse?.invoke(resp.data)
                    else
                        onFailure?.invoke(500, resp?.message)
                }
            })
        }
    }
}
