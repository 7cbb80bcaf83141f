package com.belrazo.mepsdk.action

import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes ActionViewModel.generateTempBinderViewToken with the new view token, or with null when
 * the token could not be made.
 */
internal class ViewTokenCallback(private val continuation: Continuation<String?>) : Callback<String> {
    override fun onSuccess(result: String?) {
        continuation.resume(result)
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "generateTempBinderViewToken: errorCode=$errorCode, message=$message")
        continuation.resume(null)
    }
}
