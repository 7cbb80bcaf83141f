/*
 * Resumes a suspended caller with the whole Retrofit Response of a template list call.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.mepsdk.model.TemplateListResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResponseWrapperCallback(private val continuation: Continuation<Response<TemplateListResponse>?>) : Callback<TemplateListResponse> {
    override fun onResponse(call: Call<TemplateListResponse>, response: Response<TemplateListResponse>) {
        // Passing the Response keeps the status code and error body visible, so only transport
        // failures reach the caller as null.
        continuation.resume(response)
    }

    override fun onFailure(call: Call<TemplateListResponse>, t: Throwable) {
        continuation.resume(null)
    }
}
