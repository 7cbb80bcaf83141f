/*
 * Calls TransactionViewModel.copyTransactionToBoard only when invoked, with the reference
 * interactor, transaction and view model given at construction.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.ReferenceInteractor

internal class ResetTransactionAction(
    private val interactor: ReferenceInteractor,
    private val transaction: BinderTransaction,
    private val viewModel: TransactionViewModel
) : Function0<Unit> {

    override fun invoke() {
        TransactionViewModel.copyTransactionToBoard(interactor, transaction, viewModel)
    }
}
