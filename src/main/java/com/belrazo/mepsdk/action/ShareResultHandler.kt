/*
 * Stores the checked state into the temp base object unless the transaction type is 75. In that
 * case it only notifies the view model that the step was committed.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.BinderTransactionInteractor

class ShareResultHandler(
    private val transaction: BinderTransaction,
    private val interactor: BinderTransactionInteractor,
    private val viewModel: TransactionViewModel
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (transaction.type != 75) {
            TransactionViewModel.saveTempBaseObject(viewModel, interactor, isChecked)
        } else {
            TransactionViewModel.notifyStepCommitted(viewModel, isChecked)
        }
    }
}
