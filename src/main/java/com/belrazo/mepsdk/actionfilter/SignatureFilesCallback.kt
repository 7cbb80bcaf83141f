/*
 * Bridges the signature-file subscription callback to a coroutine, resuming with the file list on
 * success or with null on error.
 */
package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.interactor.Callback
import kotlinx.coroutines.CancellableContinuation

internal class SignatureFilesCallback(
    private val continuation: CancellableContinuation<List<SignatureFile>?>
) : Callback<List<SignatureFile>> {

    override fun onError3(code: Int, message: String?) {
        continuation.resume(null, null)
    }

    override fun onSuccess(t: List<SignatureFile>?) {
        continuation.resume(t, null)
    }
}
