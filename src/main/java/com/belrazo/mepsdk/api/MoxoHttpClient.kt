/*
 * Turns OkHttp requests into SDK API requests of type SEND_HTTP_REQUEST and passes the SDK's reply
 * back as text. newCall hands out MoxoHttpCall objects, whose enqueue calls sendRequest.
 * sendRequest copies the method, URL, cache flag, body and headers into an ApiRequest, sends it
 * through the SDK and returns it so the call can cancel it later. handleResponse decides whether
 * the reply reaches onSuccess or onFailure.
 */
package com.belrazo.mepsdk.api

import apimodel.ApiRequest
import apimodel.ApiResponse
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.util.Log
import okhttp3.Call
import okhttp3.CacheControl
import okhttp3.Request
import org.json.JSONArray
import java.util.UUID

class MoxoHttpClient: Call.Factory {
    override fun newCall(request: Request): Call {
        return MoxoHttpCall(this, request)
    }

    fun sendRequest(request: Request, onSuccess: (String) -> Unit, onFailure: (Int, String) -> Unit): ApiRequest {
        val apiReq = ApiRequest("SEND_HTTP_REQUEST")
        // Each request gets a fresh random id, which cancel later uses to unregister.
        apiReq.setRequestId(UUID.randomUUID().toString())
        apiReq.setOrgId(MyProfileInteractorImpl.getInstance().binderDescription)
        apiReq.put("method", request.method)
        apiReq.put("url", request.url.toString())
        // Only a CacheControl object attached as a request tag is read here; a Cache-Control
        // header is copied along with the other headers instead.
        request.tag(CacheControl::class.java)?.let {
            if (it.noCache) {
                apiReq.put("no_cache", true)
            }
        }
        val str = bodyToString(request)
        // For the custom method name UPLOAD_MULTIPART, the body text must parse as a JSON array,
        // otherwise JSONArray throws before anything is sent.
        if (request.method == "UPLOAD_MULTIPART") {
            val jo = JSONArray(str)
            apiReq.put("multi_parts", jo)
        } else if (!str.isNullOrEmpty()) {
            apiReq.put("payload", str)
        }
        if (request.headers.size > 0) {
            // A header name that appears more than once keeps only its last value, because the map
            // is keyed by name.
            val headers = LinkedHashMap<String, String>()
            for (i in 0 until request.headers.size) {
                headers[request.headers.name(i)] = request.headers.value(i)
            }
            apiReq.put("extra_headers", headers)
        }

        Log.d("MoxoHttpClient", "sendRequest: req={}", apiReq);
        SdkManager.getSdk().sendRequest(apiReq,
            { rsp, s ->
                handleResponse(onSuccess, onFailure, request, rsp, s)
            }
        )
        return apiReq
    }

    companion object {
        fun handleResponse(onSuccess: (String) -> Unit, onFailure: (Int, String) -> Unit, request: Request, rsp: ApiResponse, ss: String?) {
            Log.d("MoxoHttpClient", "sendRequest: response=$rsp")
            if (rsp.isSuccess) {
                val data = rsp.data
                // Download requests answer with the saved file path instead of content
                val json = if (request.method == "DOWNLOAD") {
                    val obj = data?.getObject("properties")
                    if (obj != null) """{"code": "RESPONSE_OK", "data": {"file_path": "${obj.getString("file_path")}"}}""" else """{"code": "RESPONSE_ERROR"}"""
                } else {
                    data?.getString("content")
                }
                Log.d("MoxoHttpClient", "sendRequest: response={}", json);
                // A missing content string becomes an empty body.
                onSuccess(json ?: "")
            } else {
                val origErr = rsp.errorMessage
                if (!origErr.isNullOrEmpty()) {
                    Log.d("MoxoHttpClient", "sendRequest: origErr=$origErr");
                    // A failed reply that carries an error message is still delivered through
                    // onSuccess as the body text; only a failure without one reaches onFailure
                    // with the SDK's code.
                    onSuccess(origErr)
                } else {
                    onFailure(rsp.errorCode, rsp.message ?: "")
                }
            }
        }
    }


}
