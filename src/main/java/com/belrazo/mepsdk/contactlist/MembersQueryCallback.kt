/*
 * Bridges a member fetch to a suspended coroutine. Completion resumes it with the member list. An
 * error resumes it with null, discarding errorCode and message.
 */
package com.belrazo.mepsdk.contactlist

import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.interactor.Callback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class MembersQueryCallback(
    private val cont: CancellableContinuation<List<BizGroupMember>?>
) : Callback<List<BizGroupMember>> {

    override fun onCompleted(response: List<BizGroupMember>) {
        cont.resume(response)
    }

    override fun onError3(errorCode: Int, message: String) {
        cont.resume(null)
    }
}
