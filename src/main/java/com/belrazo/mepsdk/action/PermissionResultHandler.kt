/*
 * Saves the temp base object with the checked state for every transaction type except 75. For type
 * 75 it only tells the view model that the step was committed.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.BinderTransactionInteractor

class PermissionResultHandler(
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
