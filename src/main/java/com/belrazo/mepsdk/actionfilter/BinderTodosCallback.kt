package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.entity.BaseTask
import com.belrazo.binder.model.interactor.Callback
import kotlinx.coroutines.CancellableContinuation

internal class BinderTodosCallback(
    private val continuation: CancellableContinuation<List<BaseTask>?>
) : Callback<List<BaseTask>> {

    override fun onError3(code: Int, message: String?) {
        continuation.resume(null, null)
    }

    override fun onSuccess(t: List<BaseTask>?) {
        continuation.resume(t, null)
    }
}
