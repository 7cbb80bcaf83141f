/*
 * Adapts OkHttp's Call interface to a transport that goes through MoxoHttpClient.sendRequest
 * instead of a socket. Only enqueue does the work: the text result is wrapped in a synthetic
 * response, and errors become IOExceptions, while execute refuses synchronous use. The ApiRequest
 * kept from enqueue is what cancel uses later.
 */
package com.belrazo.mepsdk.api

import apimodel.ApiRequest
import com.belrazo.binder.model.SdkManager
import com.belrazo.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import java.io.IOException
import java.net.ConnectException

class MoxoHttpCall(private val client: MoxoHttpClient, val request: Request) : Call {
    private var call: ApiRequest? = null
    private var canceled = false

    override fun request(): Request {
        TODO("Not yet implemented")
    }

    override fun enqueue(responseCallback: Callback) {
        // Status 200 and message "success" are fixed, so OkHttp and Retrofit see a successful JSON
        // reply for any text the client passes to onSuccess.
        call = client.sendRequest(request, {
            responseCallback.onResponse(this, Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(200)
                    .message("success")
                    .body(it.toResponseBody("application/json; charset=utf-8".toMediaType()))
                    .build())
        }, { errCode, errMsg ->
            // Error code 3000 is reported as a connection failure
            responseCallback.onFailure(this, if (errCode==3000) {
                ConnectException(errMsg)
            } else {
                IOException(errMsg)
            })
        })
    }

    override fun isExecuted(): Boolean {
        return false
    }

    override fun clone(): Call {
        TODO("Not yet implemented")
    }

    override fun cancel() {
        Log.d("MoxoHttpClient", "cancel: request=$call")
        canceled = true
        // Before enqueue, call is null and only the flag changes; after it, the SDK is asked to
        // unregister by the random request id set in sendRequest.
        call?.let { SdkManager.getSdk().unregisterListener(it.requestId) }
    }

    override fun isCanceled(): Boolean {
        return canceled
    }

    override fun execute(): Response {
        throw IOException("MoxoHttpCall runs only through enqueue")
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }
}
