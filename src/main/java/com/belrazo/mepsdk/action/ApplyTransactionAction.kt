/*
 * Wraps a call to TransactionViewModel.updateBaseObject so it runs only when invoked, passing its
 * Boolean result on to an optional callback.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.BinderTransactionInteractor

internal class ApplyTransactionAction(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction,
    private val interactor: BinderTransactionInteractor,
    private val callback: ((Boolean) -> Unit)?,
) : Function0<Unit> {

    override fun invoke() {
        // With a null callback the result is simply dropped.
        viewModel.updateBaseObject(transaction, interactor) { callback?.invoke(it) }
    }
}
