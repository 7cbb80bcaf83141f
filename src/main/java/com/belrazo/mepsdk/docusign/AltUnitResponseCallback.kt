/*
 * Adapts a Retrofit BaseResponse call to a coroutine continuation, resuming the caller with the
 * parsed body or with null.
 */
package com.belrazo.mepsdk.docusign

import dto.BaseResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AltUnitResponseCallback(private val continuation: Continuation<BaseResponse?>) : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        // Transport failures are not rethrown; the caller sees only null.
        continuation.resume(null)
    }

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        continuation.resume(response?.body())
    }
}
