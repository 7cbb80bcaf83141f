package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.util2.BinderUtil

/**
 * Increases the content use count of the current primary transaction, if any, then hands
 * [committedTransaction] to [TransactionViewModel.markCommitted].
 */
internal class ResetAndSaveAction(
    private val viewModel: TransactionViewModel,
    private val committedTransaction: BinderTransaction,
) : Function0<Unit> {

    /**
     * A null primaryItem skips the use count increase; markCommitted still runs with
     * committedTransaction.
     */
    override fun invoke() {
        (viewModel.primaryItem as BinderTransaction?)?.let { transaction ->
            BinderUtil.increaseContentUseCount(transaction, null)
        }
        viewModel.markCommitted(committedTransaction)
    }
}
