/*
 * Turns the callback-style invitation of team members as individuals into a Boolean for a
 * suspended caller. Success resumes with true. An error is logged and resumes with false rather
 * than throwing. Each report resumes the continuation, which allows only one.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes ActionViewModel.inviteTeamMembersAsIndividual once: true when the invitation went through, false on an error.
 */
internal class InviteTeamMembersCallback(private val continuation: Continuation<Boolean>) : Callback<Void> {
    override fun onSuccess(result: Void?) {
        Log.d("ActionViewModel", "inviteTeamMembersAsIndividual: success")
        continuation.resume(true)
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
