package com.belrazo.mepsdk.action

import androidx.lifecycle.viewModelScope
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl
import kotlinx.coroutines.launch

/**
 * Launches in the view model scope: awaits each resource of the secondary transaction, if there is one,
 * then copies the transaction.
 */
internal class CreateActionLaunch(
    private val viewModel: TransactionViewModel,
    private val interactor: TransactionListInteractorImpl,
    private val transaction: BinderTransaction?,
) : Function0<Unit> {

    override fun invoke() {
        viewModel.viewModelScope.launch {
            (viewModel.secondaryItem as BinderTransaction?)?.run {
                // Each hasNewAssigneesAwait suspends, so resources are checked one at a time; a
                // null transaction makes the loop do nothing.
                resources.forEach { resource ->
                    transaction?.let { viewModel.hasNewAssigneesAwait(it, resource) }
                }
            }
            // Runs after every await has finished, and also when secondaryItem is null.
            viewModel.copyTransaction(interactor, transaction)
        }
    }
}
