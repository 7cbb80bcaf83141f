/*
 * Tracks one binder's members and a single invite action, and exposes both to the UI as LiveData.
 * loadBinder registers binderListener with binderInteractor and then loads the account, so member
 * changes arrive through the listener and are pushed into LiveData. inviteBackupUser sends an
 * invite and reports its progress through inviteState. All writes use postValue, so they can come
 * from interactor callback threads. onCleared detaches the listeners when the ViewModel goes away.
 */
package com.belrazo.mepsdk.chat3

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.chatmodel.AsyncResult
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.util.Log

class BinderInviteViewModel(
    application: Application,
    val binderInteractor: BinderInteractor
) :
    AndroidViewModel(application) {

    companion object {
        private const val BINDER_LOG_TAG = "BinderViewModel"
    }

    private val inviteState =  MutableLiveData<AsyncResult<Boolean>>()

    /**
     * Returns the same mutable holder as inviteState, so observers see REQUESTING and then FAILED
     * or COMPLETED for each invite, and callers can also write to it.
     */
    val inviteStateLiveData: MutableLiveData<AsyncResult<Boolean>>
        get() = inviteState

    private val createdMembers = MutableLiveData<List<BoardUser>>()

    val createdMembersLiveData: MutableLiveData<List<BoardUser>>
        get() = createdMembers

    private val updatedMembers = MutableLiveData<List<BoardUser>>()

    private val allMembers = MutableLiveData<List<BoardUser>>()

    val allMembersLiveData: MutableLiveData<List<BoardUser>>
        get() = allMembers

    /**
     * Only onOfflineChanged, onItemsUpdated and onItemsDeleted act; the other callbacks are empty,
     * so those events change no state here.
     */
    private val binderListener = object : BinderInteractor.BinderListener {
        override fun onOfflineChanged(offline: Boolean) {
            // A change of offline state in either direction asks the interactor to load pending
            // items again, with no callback.
            binderInteractor.loadPendingItems(null)
        }

        override fun onSyncStarted() {

        }

        override fun onSyncFinished() {

        }

        override fun onConnected() {

        }

        override fun onRequestFailed(errorCode: Int, message: String?) {

        }

        override fun onRequestWarning(errorCode: Int, message: String?) {

        }

        override fun onRequestCanceled(errorCode: Int, message: String?) {

        }

        override fun onBinderOpened() {
        }

        override fun onRefresh() {

        }

        override fun onCompleted2() {

        }

        override fun onStatusChanged(status: Int) {
        }

        override fun onBinderClosed() {
        }

        override fun onItemChanged(itemUpdate: BinderInteractor.ItemUpdate?) {
        }

        override fun onItemsLoaded(items: List<BoardUser>?) {
        }

        override fun onItemsUpdated(updated: List<BoardUser>?) {
            // Each update replaces both lists with the incoming list, which may be null, rather
            // than merging it into earlier values.
            updatedMembers.postValue(updated)
            allMembers.postValue(updated)
        }

        override fun onItemsDeleted(deleted: List<BoardUser>?) {
            Log.d(BINDER_LOG_TAG, "onBinderMembersCreated()")
            createdMembers.postValue(deleted)
            allMembers.postValue(deleted)
        }

        override fun onItemProgress(item: BoardUser?, total: Long) {

        }
    }

    fun inviteBackupUser(userId: String) {
        Log.d(BINDER_LOG_TAG, "inviteBackupUser(), userId=$userId")
        val inviteesVO = InviteesVO()
        inviteesVO.setUserIds(listOf(userId))
        // REQUESTING is posted before the call starts. postValue delivers only the latest pending
        // value to the main thread, so if the callback answers before then, observers may never
        // see this state.
        inviteState.postValue(AsyncResult<Boolean>(AsyncResult.RequestState.REQUESTING))
        binderInteractor.inviteMembers3(inviteesVO, 200, null, false, false, true, object : Callback<Void?> {
            override fun onError3(errorCode: Int, message: String?) {
                Log.e(BINDER_LOG_TAG, "inviteBackupUser() onError, errorCode=$errorCode, message=$message")
                inviteState.postValue(AsyncResult<Boolean>(AsyncResult.RequestState.FAILED, errorCode, message))
            }

            override fun onSuccess(result: Void?) {
                Log.d(BINDER_LOG_TAG, "inviteBackupUser() onCompleted")
                inviteState.postValue(AsyncResult<Boolean>(AsyncResult.RequestState.COMPLETED))
            }
        })
    }

    fun loadBinder(binderId: String) {
        // The listener is added before loadAccount so that events raised while the account loads
        // reach it.
        binderInteractor.addListeners(binderListener, null)
        binderInteractor.loadAccount(binderId, null)
    }

    override fun onCleared() {
        super.onCleared()
        // Drops the listeners registered through loadBinder, so no later callback posts to this
        // cleared ViewModel.
        binderInteractor.clearListeners()
    }
}
