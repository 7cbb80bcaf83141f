package com.belrazo.mepsdk.action

/**
 * For flow type code 40, [TransactionViewModel.deleteMeet] runs first and the commit is notified from
 * its callback. Otherwise the commit is notified immediately.
 */
internal class FlagDispatchAction(
    private val viewModel: TransactionViewModel,
    private val flag: Boolean,
) : Function0<Unit> {

    override fun invoke() {
        // For code 40 the commit is notified only when deleteMeet invokes its callback, never
        // before.
        if (viewModel.flowType.code == 40) {
            TransactionViewModel.deleteMeet(viewModel) { TransactionViewModel.notifyStepCommitted(viewModel, flag) }
        } else {
            TransactionViewModel.notifyStepCommitted(viewModel, flag)
        }
    }
}
