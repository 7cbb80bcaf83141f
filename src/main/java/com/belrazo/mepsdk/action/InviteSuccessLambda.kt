/*
 * Success callback for the invite request: it logs the success, then copies the transaction's
 * title, subtitle and expiration date, along with the prepared sign parameters, into the view
 * model's flow step fields.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.util.Log
import flow.SignActionParams

class InviteSuccessLambda(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction,
    private val params: SignActionParams
) : () -> Unit {
    override fun invoke() {
        Log.d("TransactionViewModel", "updateTempBaseObject: invite successfully!")
        viewModel.fillFlowStepFields(
            transaction.title,
            transaction.subTitle,
            transaction.expirationDate, params
        )
    }
}
