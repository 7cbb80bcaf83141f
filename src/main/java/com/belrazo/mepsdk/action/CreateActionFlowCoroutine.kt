package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl

/**
 * Resets the action state, creates references for the uploaded files, if any, then adds the
 * transaction as a flow step.
 */
internal class CreateActionFlowCoroutine(
    private val viewModel: TransactionViewModel,
    private val interactor: TransactionListInteractorImpl,
    private val transaction: BinderTransaction?,
) {

    fun run() {
        // Action state is reset before references are created or the flow step added.
        viewModel.resetActionState()
        if (viewModel.uploadedFiles.isNotEmpty()) {
            // Only reached when files were uploaded; transaction must then be non-null.
            interactor.createReferencesRecursively(
                viewModel.tempBinder,
                transaction!!,
                viewModel.uploadedFiles.values.iterator(),
                null,
            )
        }
        // Runs whether or not files were uploaded; transaction must be non-null here.
        TransactionViewModel.addFlowStepAsync(viewModel, transaction!!)
    }
}
