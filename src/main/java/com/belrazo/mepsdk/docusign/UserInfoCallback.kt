/*
 * Resumes a suspended caller with the UserInfo body of a Retrofit call, logging the body first;
 * failures resume with null.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.util.Log
import dto.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInfoCallback(private val continuation: Continuation<UserInfo?>) : Callback<UserInfo> {
    override fun onFailure(call: Call<UserInfo>, t: Throwable) {
        continuation.resume(null)
    }

    override fun onResponse(call: Call<UserInfo>, response: Response<UserInfo>) {
        // The log line prints the whole parsed body, or null for a non-2xx reply.
        Log.d("DocuSignClient", "User info: ${response?.body()}")
        continuation.resume(response?.body())
    }
}
