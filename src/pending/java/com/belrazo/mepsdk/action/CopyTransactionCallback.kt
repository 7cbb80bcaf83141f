package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

/**
 * Stores the copied transaction in [TransactionViewModel.secondaryItem], reads the source transaction's
 * data, then loads the attachments of the copy.
 */
internal class CopyTransactionCallback(
    private val viewModel: TransactionViewModel,
    private val sourceTransaction: BinderTransaction,
) : Callback<BinderTransaction> {

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("TransactionViewModel", "copyTransactionTo: errorCode=$errorCode, message=$message")
        viewModel.loadState.value = LoadState.FAILURE
    }

    override fun onSuccess(newTransaction: BinderTransaction?) {
        Log.d("TransactionViewModel", "copyTransactionTo: copy of template data")
        // Set before readDataStatic runs so anything it triggers already sees the copy as
        // secondaryItem.
        viewModel.secondaryItem = newTransaction
        TransactionViewModel.readDataStatic(viewModel, sourceTransaction) {
            // Attachments come from the copy, not the source, and load only after the source data
            // has been read.
            TransactionViewModel.loadAttachments(viewModel, newTransaction!!)
        }
    }
}
