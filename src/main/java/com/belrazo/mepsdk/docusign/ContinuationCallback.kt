/*
 * Bridges a Retrofit callback to a suspended coroutine: a transport failure resumes it with null,
 * and any HTTP response resumes it with the parsed body, which Retrofit leaves null for
 * non-success replies.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.mepsdk.model.DocumentTemplate
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContinuationCallback(private val continuation: Continuation<DocumentTemplate?>) : Callback<DocumentTemplate> {
    override fun onFailure(call: Call<DocumentTemplate>, t: Throwable) {
        continuation.resume(null)
    }

    override fun onResponse(call: Call<DocumentTemplate>, response: Response<DocumentTemplate>) {
        continuation.resume(response.body())
    }
}
