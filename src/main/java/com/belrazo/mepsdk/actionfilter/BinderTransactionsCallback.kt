/*
 * Resumes the suspended transaction fetch with the delivered list on success, or with null on
 * error, so the caller adds nothing.
 */
package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.Callback
import kotlinx.coroutines.CancellableContinuation

internal class BinderTransactionsCallback(
    private val continuation: CancellableContinuation<List<BinderTransaction>?>
) : Callback<List<BinderTransaction>> {

    override fun onError3(code: Int, message: String?) {
        continuation.resume(null, null)
    }

    override fun onSuccess(transactions: List<BinderTransaction>?) {
        continuation.resume(transactions, null)
    }
}
