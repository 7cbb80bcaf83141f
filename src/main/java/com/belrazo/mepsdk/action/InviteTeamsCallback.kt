/*
 * Turns the callback-style team invitation into a Boolean for a suspended caller. Success gives
 * true. An error is logged and gives false, never an exception. Each report resumes the
 * continuation, so only one may come.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes ActionViewModel.inviteTeams once: true when the invitation went through, false on an error.
 */
internal class InviteTeamsCallback(private val continuation: Continuation<Boolean>) : Callback<Void> {
    override fun onSuccess(result: Void?) {
        Log.d("ActionViewModel", "inviteTeams: success")
        continuation.resume(true)
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteTeams: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
