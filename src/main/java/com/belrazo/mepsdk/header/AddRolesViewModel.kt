/*
 * Creates a blank workspace by running three callback-based interactor calls one after another as
 * suspending steps, and renames an already chosen workspace. createBlankWorkspace looks up or
 * creates a binder from inputName and description, loads it, then adds the names held in roleNames
 * to the loaded binder's last workflow. Progress and outcome go to createResult. Each step wraps a
 * listener in suspendCancellableCoroutine, and failures reach the coroutine as WorkspaceException.
 * saveWorkspace uses the interactor built by setBinder, so setBinder has to be called first.
 */
package com.belrazo.mepsdk.header

import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.support.InteractorFactory
import app.chatmodel.AsyncResult
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.workflow.ConversationSettingsPresenter
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

class AddRolesViewModel : ViewModel() {
    var description: String? = null
    /**
     * Must be assigned before createBlankWorkspace, since its log line and createWorkflow read it
     * and an unassigned lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var inputName: String
    private var binder: BinderEntity? = null
    private var binderInteractor: BinderInteractor? = null
    private val workflowInteractor = InteractorFactory.getInstance().binderInteractor
    val saveResult = MutableLiveData<AsyncResult<Boolean>>()
    val createResult = MutableLiveData<AsyncResult<UserBinder>>()
    private val binderHelper = ConversationSettingsPresenter()
    /**
     * Only the values are sent, in ascending key order, because SparseArray iterates sorted by
     * key; for example {2:"Owner", 0:"Reviewer"} yields ["Reviewer", "Owner"].
     */
    val roleNames = SparseArray<String>()
    /**
     * Holds the interactors created by loadBinder so that onCleared can detach their listeners.
     */
    private val activeInteractors = mutableListOf<BinderInteractor>()

    /**
     * Resumes with null at once when there are no role names, otherwise only after RoleCallback
     * fires; RoleCallback also resumes on error, so this step never throws.
     */
    private suspend fun addRoles(workflow: Workflow) = suspendCancellableCoroutine<Unit?> { continuation ->
        Log.d(TAG, "addRoles: ")
        val roleNameList = mutableListOf<String>()
        for (i in 0 until roleNames.size()) {
            @Suppress("UNUSED_VARIABLE")
            val id = roleNames.keyAt(i)
            val roleName = roleNames.valueAt(i)
            roleNameList.add(roleName)
        }
        if (roleNameList.isNotEmpty()) {
            val workflowRoleInteractor = BinderWorkflowInteractor()
            workflowRoleInteractor.init(workflow, null)
            workflowRoleInteractor.addRoles(roleNameList, RoleCallback(continuation))
        } else {
            continuation.resume(null, null)
        }
    }

    /**
     * Suspends until the listener reports either a finished load or a failure. The listener is
     * attached before loadUserBinder, so no callback can arrive before it is registered.
     */
    private suspend fun loadBinder(binder: UserBinder) =
        suspendCancellableCoroutine<BinderEntity> { continuation ->
            Log.d(TAG, "loadBinder: ")
            val binderInteractor = BinderInteractor2()
            binderInteractor.addBinderListener(BinderLoadCallback(continuation, binder))
            binderInteractor.loadUserBinder(binder, null)
            activeInteractors.add(binderInteractor)
        }

    /**
     * Resumes with the UserBinder passed to onSuccess, which may be null; an error resumes with a
     * WorkspaceException instead.
     */
    private suspend fun createWorkflow() =
        suspendCancellableCoroutine<UserBinder?> { continuation ->
            Log.d(TAG, "createWorkflow: ")
            workflowInteractor.findBinder(inputName, description, WorkflowCallback(continuation))
        }

    fun createBlankWorkspace() {
        Log.d(TAG, "createBlankWorkspace: title=$inputName, description=$description")

        // Posted synchronously on the calling thread, before any suspending step, so observers see
        // REQUESTING immediately.
        createResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        viewModelScope.launch {
            try {
                // A null binder from the server ends the coroutine here with a FAILED result.
                val newBinder = createWorkflow() ?: run {
                    createResult.value = AsyncResult(AsyncResult.RequestState.FAILED)
                    return@launch
                }
                // The binder has to be loaded before its lastWorkflow exists to receive the roles,
                // so these three steps only work in this order.
                val binder = loadBinder(newBinder)
                val workflow = binder.lastWorkflow
                addRoles(workflow)
                // Reports the binder from createWorkflow, not the loaded entity, and does so even
                // when role creation failed.
                createResult.value = AsyncResult(newBinder, AsyncResult.RequestState.COMPLETED)
            } catch (exception: WorkspaceException) {
                Log.e(TAG, "createBlankWorkspace: ")
                createResult.value = AsyncResult(
                    AsyncResult.RequestState.FAILED,
                    exception.code,
                    exception.message
                )
            }
        }
    }

    fun setBinder(binder: BinderEntity?) {
        this.binder = binder
        // Replaces any earlier interactor on each call; saveWorkspace always uses the most recent
        // one.
        val binderInteractor = BinderInteractor2(binder)
        binderInteractor.addBinderListener(null)
        this.binderInteractor = binderInteractor
    }

    fun getBinderName(): String {
        // Returns the binder's description, or an empty string when setBinder has not been called
        // or was given null.
        return binder?.description ?: ""
    }

    fun getDisplayTitle(): String {
        return BinderUtil.getEntityDisplayName(binder)
    }

    fun saveWorkspace(newName: String, newDescription: String?) {
        Log.d(TAG, "save: newName=$newName, newDescription=$newDescription")
        saveResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        if (binderInteractor != null) {
            binderInteractor?.updateBinderTitle(
                newName,
                newDescription,
                object : Callback<Void> {
                    // Runs once the title update fails and forwards the server's code and message.
                    override fun onError2(errorCode: Int, message: String?) {
                        saveResult.value = AsyncResult(
                            AsyncResult.RequestState.FAILED,
                            errorCode,
                            message
                        )
                    }

                    override fun onSuccess(data: Void?) {
                        saveResult.value =
                            AsyncResult(true, AsyncResult.RequestState.COMPLETED)
                    }
                })
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Detaches listeners so late load callbacks do not reach continuations of a cleared model.
        activeInteractors.forEach { it.clearListeners() }
    }

    companion object {
        private const val TAG = "WorkspaceViewModel"

        private class BinderLoadCallback(
            private val continuation: CancellableContinuation<BinderEntity>,
            private val binder: UserBinder
        ) : BinderInteractor.EmptyBinderListener() {
            override fun onRequestFailed(errorCode: Int, message: String?) {
                // Ignores callbacks that arrive after the continuation was already resumed or
                // cancelled, since a second resume would throw.
                if (!continuation.isActive) return
                continuation.resumeWithException(WorkspaceException(errorCode, message))
            }

            /**
             * A warning is treated the same as a failure and aborts workspace creation.
             */
            override fun onRequestWarning(errorCode: Int, message: String?) {
                if (!continuation.isActive) return
                continuation.resumeWithException(WorkspaceException(errorCode, message))
            }

            /**
             * Any offline-state change, whatever its value, is taken to mean the load finished; it
             * resumes with a new BinderEntity built from the binder's boardId.
             */
            override fun onOfflineChanged(isOffline: Boolean) {
                if (!continuation.isActive) return
                continuation.resume(BinderEntity(binder.boardId), null)
            }
        }

        private class WorkflowCallback(private val continuation: CancellableContinuation<UserBinder?>) : Callback<UserBinder> {
            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
                continuation.resumeWithException(WorkspaceException(errorCode, message))
            }

            override fun onSuccess(data: UserBinder?) {
                Log.d(TAG, "createWorkflow: success")
                continuation.resume(data, null)
            }
        }

        // Role creation failures are logged only; workspace creation still completes.
        private class RoleCallback(private val continuation: CancellableContinuation<Unit?>) : Callback<Void?> {
            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "addRoles: errorCode=$errorCode, message=$message")
                continuation.resume(null, null)
            }

            override fun onSuccess(data: Void?) {
                Log.d(TAG, "addRoles: success")
                continuation.resume(null, null)
            }
        }
    }
}
