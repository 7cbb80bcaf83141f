package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

/**
 * Stores the copied transaction in [TransactionViewModel.secondaryItem], reads the source transaction's
 * data, then loads the attachments of the copy.
 * Every path ends by setting loadState: FAILURE on error, SUCCESS otherwise, including a null item.
 */
internal class CopyTransactionCallback(
    private val viewModel: TransactionViewModel,
    private val sourceTransaction: BinderTransaction,
) : Callback<BinderTransaction> {

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("TransactionViewModel", "copyTransactionTo: errorCode=$errorCode, message=$message")
        viewModel.workflowEvents.value = LoadState.FAILURE
    }

    override fun onSuccess(newTransaction: BinderTransaction?) {
        Log.d("TransactionViewModel", "copyTransactionTo: copy of template data")
        // Set before readData runs so anything it triggers already sees the copy as
        // secondaryItem.
        viewModel.secondaryItem = newTransaction
        viewModel.readData(sourceTransaction) {
            // Attachments come from the copy, not the source, and load only after the source data
            // has been read.
            loadAttachments(newTransaction)
            viewModel.workflowEvents.value = LoadState.SUCCESS
        }
    }

    private fun loadAttachments(item: BinderTransaction?) {
        val trans = item

        if (trans != null) {
            val refs = trans.getAttachmentReferences()

            val allFiles = refs.flatMap { ref -> ref.referenceFiles }

            val files = ArrayList<Document2>()
            for (file in allFiles) {
                // Only Document2 entries are kept. Anything else in the attachment references is
                // skipped.
                if (file is Document2) {
                    files.add(file)
                }
            }
            var added = 0
            for (file in files) {
                if (viewModel.hasReachedFileLimit()) {
                    // Once the limit is hit, each remaining file emits files.size - added. With 5
                    // files and 3 added, both remaining files emit 2.
                    viewModel.limitEvents.value = FileLimitReachedError(files.size - added)
                } else {
                    viewModel.addAttachmentFrom(file)
                    added += 1
                }
            }
        }
    }
}
