/*
 * Passes a checkbox result either to saving the temp base object or to announcing a committed
 * step, depending on the enabled flag and the transaction type.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.BinderTransactionInteractor

class ConditionalResultHandler(
    private val enabled: Boolean,
    private val transaction: BinderTransaction,
    private val interactor: BinderTransactionInteractor,
    private val viewModel: TransactionViewModel
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // A disabled handler, or a transaction of type 75, skips the save.
        if (enabled && transaction.type != 75) {
            TransactionViewModel.saveTempBaseObject(viewModel, interactor, isChecked)
        } else {
            TransactionViewModel.notifyStepCommitted(viewModel, isChecked)
        }
    }
}
