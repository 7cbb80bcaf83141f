package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import fk.FileInfo
import kotlin.jvm.internal.Ref

class ActionViewModel<T> {

    companion object {
        private const val TAG = "ActionViewModel"
    }

    class UploadFileCallback : Callback<Document2> {
        /**
         * Notify the error
         *
         * @param errorCode the error code
         * @param message   the description message
         */
        override fun onError3(errorCode: Int, message: String) {
            Log.e(TAG, "uploadFile: errorCode=${errorCode}, message=${message}")
        }

        /**
         * Notify the call has completed successfully
         *
         * @param data the result
         */
        override fun onSuccess(data: Document2?) {
            Log.d(TAG, "uploadFile: success")
        }
    }

    /**
     * Holds a Ref rather than a FileInfo, so the callbacks read whatever element the ref points to
     * when the upload finishes, not when the callback was created.
     */
    class UploadVideoCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: Ref.ObjectRef<FileInfo>
    ) : Callback<Document2> {

        override fun onError3(errorCode: Int, message: String) {
            Log.e(TAG, "uploadVideo(), errorCode=${errorCode}, message=${message}")
            // The large-file alert is dismissed on both failure and success, before the outcome is
            // recorded.
            viewModel.dialogEvents.postValue(FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT)
            viewModel.recordFileError(fileInfo.element, VideoUploadError(errorCode, message))
        }

        override fun onSuccess(data: Document2?) {
            viewModel.dialogEvents.postValue(FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT)
            // The document is stored under the file's uuid before the update is posted, so the map
            // already holds it when observers receive the file.
            viewModel.uploadedFiles[fileInfo.element.uuid] = data!!
            viewModel.fileUpdates.postValue(fileInfo.element)
            viewModel.onFileAttached(data)
        }
    }

    class UploadResourceFileCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: Callback<Document2>
    ) : Callback<Document2> {

        override fun onSuccess(response: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            // Both upload callbacks pass success to onFileUploaded and wrap failure in a
            // FileUploadError, always forwarding the caller's callback.
            viewModel.onFileUploaded(fileInfo, response, callback)
        }

        override fun onError3(errorCode: Int, message: String) {
            Log.e(
                TAG,
                "uploadResourceFile() onError, errorCode={}, message={}",
                errorCode,
                message
            )
            val error = FileUploadError(errorCode, message)
            viewModel.handleFileErrorWithCallback(fileInfo, error, callback)
        }

    }

    class UploadMXFileCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: Callback<Document2>
    ) : Callback<Document2> {

        override fun onSuccess(response: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.onFileUploaded(fileInfo, response, callback)
        }

        override fun onError3(errorCode: Int, message: String) {
            Log.e(
                TAG,
                "uploadMXFile() onError, errorCode=$errorCode, message=$message"
            )
            val error = FileUploadError(errorCode, message)
            viewModel.handleFileErrorWithCallback(fileInfo, error, callback)
        }
    }

    class DeleteBinderCallback : Callback<Void> {
        /**
         * Notify the error
         *
         * @param errorCode the error code
         * @param message   the description message
         */
        override fun onError3(errorCode: Int, message: String?) {
            Log.d(TAG, "deleteBinder: errorCode=${errorCode}, message=${message}")
        }

        /**
         * Notify the call has completed successfully
         *
         * @param data the result
         */
        override fun onSuccess(data: Void?) {
            Log.d(TAG, "deleteBinder: success")
        }
    }

    /**
     * The workflow is reset whether the update succeeds or fails.
     */
    class UpdateWorkflowCallback(
        private val callback: (() -> Unit)?,
        private val workflow: BinderWorkflowInteractor,
        private val viewModel: ActionViewModel<*>
    ) : Callback<Void> {
        /**
         * Notify the error
         *
         * @param errorCode the error code
         * @param message   the description message
         */
        override fun onError3(errorCode: Int, message: String?) {
            // On failure the reset happens before FAILED and the error are posted, and the
            // caller's callback is never invoked.
            workflow.reset()
            Log.e(TAG, "updateWorkflowOutgoing: errorCode=${errorCode}, message=${message}")
            viewModel.commitState.postValue(ActionCommitState.FAILED)
            viewModel.errorEvent.postValue(ActionCommitError(errorCode, message))
        }

        /**
         * Notify the call has completed successfully
         *
         * @param data the result
         */
        override fun onSuccess(data: Void?) {
            // On success the caller's callback runs before the reset.
            callback?.invoke()
            workflow.reset()
        }
    }

    /**
     * resultCallback runs only after all three invite steps return; an exception from any step
     * skips it.
     */
    suspend fun sendInviteRequest(teams: List<SessionTeamMember>?, resultCallback: (() -> Unit)?) {
        // invite session team
        if (!teams.isNullOrEmpty()) {
            inviteTeamMembersAccess(teams)
        }

        // invite assignees
        inviteAssigneesAccess(teams)
        inviteTeamsAccess()
        resultCallback?.invoke()
    }
}
