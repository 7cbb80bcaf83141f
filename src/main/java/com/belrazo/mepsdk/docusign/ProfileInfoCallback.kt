/*
 * Bridges a Retrofit ProfileInfoResponse call into a suspended caller, resuming it with the body
 * or with null.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.mepsdk.model.ProfileInfoResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileInfoCallback(private val continuation: Continuation<ProfileInfoResponse?>) : Callback<ProfileInfoResponse> {
    override fun onFailure(call: Call<ProfileInfoResponse>, t: Throwable) {
        continuation.resume(null)
    }

    override fun onResponse(call: Call<ProfileInfoResponse>, response: Response<ProfileInfoResponse>) {
        // Non-2xx responses also give null, since Retrofit leaves body() empty for them.
        continuation.resume(response?.body())
    }
}
