/*
 * Turns a callback-style upload result into a resumed coroutine: the continuation gets true on
 * success and false on error, and both outcomes are logged.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UploadResourceCallback(private val continuation: Continuation<Boolean>) : Callback<Void> {
    override fun onSuccess(result: Void?) {
        Log.d("TransactionViewModel", "uploadResource: success")
        continuation.resume(true)
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.d("TransactionViewModel", "uploadResource: errorCode=$errorCode, message=$message")
        // An error does not throw, so the suspended caller has to check the Boolean.
        continuation.resume(false)
    }
}
