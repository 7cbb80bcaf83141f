/*
 * Creates a view token for the temp binder, then sends an invite whose success callback fills the
 * flow step fields with the sign parameters built here.
 */
package com.belrazo.mepsdk.action

import android.text.TextUtils
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.util.Log
import flow.SignActionParams

suspend fun TransactionViewModel.generateViewTokenCoroutine(transaction: BinderTransaction) {
    val viewToken = generateTempBinderViewToken()
    // A null or empty token sets a failed commit state and a 404 error event, and no invite is
    // sent.
    if (TextUtils.isEmpty(viewToken)) {
        Log.w("TransactionViewModel", "failed to generate temp binder view token.")
        commitState.value = ActionCommitState.FAILED
        errorEvent.value = ActionCommitError(404, "no view token")
        return
    }
    val params = SignActionParams(
        tempBinder.id, viewToken, transaction,
        customData = if (hasCustomDataChanged(transaction)) getSourceTag() else transaction.customData,
        title = title
    )
    sendInviteRequest(InviteSuccessLambda(this, transaction, params))
}
