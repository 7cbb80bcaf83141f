/*
 * Handles the reply to a binder entity request: success hands the returned entity to
 * TransactionViewModel.findTransactionObjectAndCopy with the interactor, transaction and view
 * model, and an error sets workflowEvents to FAILURE.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.ViewTokenInteractor

internal class CreateTransactionCallback(
    private val interactor: ViewTokenInteractor,
    private val transaction: BinderTransaction,
    private val viewModel: TransactionViewModel
) : Callback<BinderEntity> {
    override fun onSuccess(response: BinderEntity) {
        TransactionViewModel.findTransactionObjectAndCopy(interactor, transaction, viewModel, response)
    }

    override fun onError3(errorCode: Int, message: String) {
        // The error code and message are neither logged nor kept.
        viewModel.workflowEvents.value = LoadState.FAILURE
    }
}
