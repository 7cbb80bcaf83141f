/*
 * Handles the result of setting a reminder time: success runs the given callback, and an error is
 * logged, sets commitState to FAILED and publishes an ActionCommitError with the code and message.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

internal class ReminderTimeCallback(
    private val callback: () -> Unit,
    private val viewModel: TransactionViewModel,
) : Callback<Void> {
    override fun onSuccess(result: Void?) {
        callback()
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("TransactionViewModel", "onError: setReminderTime errorCode=$errorCode, message=$message")
        viewModel.commitState.value = ActionCommitState.FAILED
        viewModel.errorEvent.value = ActionCommitError(errorCode, message)
    }
}
