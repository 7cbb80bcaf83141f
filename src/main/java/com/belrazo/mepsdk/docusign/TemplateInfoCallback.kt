/*
 * Resumes a suspended caller with the envelope items from a template info call, or with null when
 * the call fails.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.mepsdk.model.TemplateInfoResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TemplateInfoCallback(private val continuation: Continuation<TemplateInfoResponse.EnvelopeItemsResponse?>) : Callback<TemplateInfoResponse> {
    override fun onFailure(call: Call<TemplateInfoResponse>, t: Throwable) {
        continuation.resume(null)
    }

    override fun onResponse(call: Call<TemplateInfoResponse>, response: Response<TemplateInfoResponse>) {
        val docResponse = response?.body()
        // Only a body whose code is RESPONSE_OK yields data; a null body or any other code resumes
        // with null.
        if (docResponse?.code == "RESPONSE_OK")
            continuation.resume(response?.body()?.data)
        else
            continuation.resume(null)
    }
}
