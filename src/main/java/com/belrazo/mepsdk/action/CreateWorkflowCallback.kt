/*
 * Bridges the callback-style workflow request into a suspended coroutine. A success with a
 * workflow resumes the continuation with it. A success without one, or an error, resumes it with
 * an IllegalStateException, so the suspended caller throws. A continuation can be resumed only
 * once, so the request must report only once.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes ActionViewModel.createWorkflow with the binder's workflow once its details are fetched;
 * a failure resumes it with an exception.
 */
internal class CreateWorkflowCallback(private val continuation: Continuation<Workflow>) : Callback<Workflow> {
    override fun onSuccess(result: Workflow?) {
        Log.d("ActionViewModel", "createWorkflow: success")
        if (result != null) {
            continuation.resume(result)
        } else {
            // A null success counts as a failure, so the caller never receives a null workflow.
            continuation.resumeWithException(IllegalStateException("createWorkflow: no workflow"))
        }
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "createWorkflow: errorCode=$errorCode, message=$message")
        continuation.resumeWithException(IllegalStateException("createWorkflow: $errorCode $message"))
    }
}
