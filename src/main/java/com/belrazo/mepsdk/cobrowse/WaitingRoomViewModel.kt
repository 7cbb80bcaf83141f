/*
 * Keeps a live picture of a waiting room's roster and lets the host approve or block people in it.
 * Call startWaitingRoom first to load the account through the BinderInteractor, then
 * loadWaitingRoom. loadWaitingRoom takes a full roster snapshot and then applies incremental add,
 * update and delete events. Two lists are kept in step from that data: every known user, and the
 * subset whose status is pending. Changes are published through LiveData, and approve and block
 * calls report a REQUESTING state followed by COMPLETED or FAILED. onCleared removes the
 * interactor's listeners.
 */
package com.belrazo.mepsdk.cobrowse

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.chatmodel.AsyncResult

import app.livedata.MutableVersionedLiveData

import com.belrazo.binder.model.ApprovalStatus
import com.belrazo.binder.model.entity.SessionRoster
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

class WaitingRoomViewModel(private val binderInteractor: BinderInteractor) : ViewModel() {

    /**
     * Every roster seen so far. It is rebuilt from each snapshot, extended on add events and
     * trimmed on delete events.
     */
    private val allUsers = arrayListOf<SessionRoster>()
    /**
     * The users whose waitingUserStatus is pending. Callers read this list directly, and the
     * callbacks in loadWaitingRoom change it in place.
     */
    val pendingUsers: MutableList<SessionRoster> = arrayListOf()
    val rosterUsers = MutableLiveData<List<SessionRoster>>()
    /**
     * Carries only the batch from the latest add event, not the whole roster.
     */
    val roomUsersEvent = MutableVersionedLiveData<List<SessionRoster>>()
    val updatedUsers = MutableLiveData<List<SessionRoster>>()
    val deletedUsers = MutableLiveData<List<SessionRoster>>()
    val approveResult = MutableLiveData<AsyncResult<List<SessionRoster>>>()
    val blockResult = MutableLiveData<AsyncResult<SessionRoster>>()

    companion object {
        private const val TAG = "LiveMeetingViewModel"
    }

    override fun onCleared() {
        super.onCleared()
        binderInteractor.clearListeners()
    }

    fun startWaitingRoom(binderId: String) {
        binderInteractor.loadAccount(binderId, null)
    }

    /**
     * Registers the page listener before subscribing, so incremental events and the snapshot both
     * feed the same two lists. Each callback changes the lists first and then posts to LiveData,
     * so observers read lists that are already updated.
     */
    fun loadWaitingRoom() {
        binderInteractor.addPageListener(object : BinderInteractor.PageListener {

            override fun onUsersAdded(newItems: MutableList<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersCreated()")
                // A null or empty batch changes nothing and emits no event.
                if (!newItems.isNullOrEmpty()) {
                    allUsers.addAll(newItems)
                    newItems.forEach {
                        if (it.waitingUserStatus == ApprovalStatus.pending) {
                            pendingUsers.add(it)
                        }
                    }
                    roomUsersEvent.value = newItems
                }
            }

            override fun onUsersUpdated(updatedItems: MutableList<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersUpdated()")
                // Whether a user is already pending is checked with contains, so SessionRoster
                // equality decides duplicates. A user who moves from pending to approved or
                // blocked leaves pendingUsers. Updated items are not written into allUsers.
                updatedItems?.forEach {
                    if (it.waitingUserStatus == ApprovalStatus.pending) {
                        if (!pendingUsers.contains(it)) pendingUsers.add(it)
                    } else {
                        if (pendingUsers.contains(it)) pendingUsers.remove(it)
                    }
                }

                updatedItems?.let {
                    updatedUsers.value = updatedItems
                }
            }

            override fun onUsersDeleted(deletedItems: MutableList<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersDeleted()")
                // Each deleted roster is dropped from both lists. A null batch is ignored and
                // posts nothing.
                deletedItems?.forEach {
                    if (allUsers.contains(it)) allUsers.remove(it)
                    if (pendingUsers.contains(it)) pendingUsers.remove(it)
                }

                deletedItems?.let {
                    deletedUsers.value = deletedItems
                }
            }
        })

        binderInteractor.subscribeRoomUsers(object : Callback<List<SessionRoster>> {
            override fun onSuccess(response: List<SessionRoster>) {
                Log.d(TAG, "subscribeWaitingRoomUsers() onCompleted")
                // The snapshot replaces both lists completely, so users left over from earlier
                // events don't survive a resubscribe. For example, a snapshot of three users with
                // one pending leaves allUsers at 3 and pendingUsers at 1.
                allUsers.clear()
                pendingUsers.clear()
                allUsers.addAll(response)
                allUsers.forEach {
                    if (it.waitingUserStatus == ApprovalStatus.pending) {
                        pendingUsers.add(it)
                    }
                }
                rosterUsers.value = response
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "subscribeWaitingRoomUsers() errorCode=$errorCode, message=$message"
                )
                // On error, observers get an empty roster, but allUsers and pendingUsers keep
                // their previous contents.
                rosterUsers.value = emptyList()
            }
        })
    }

    fun approveWaitingRoomUsers(rosterList: List<SessionRoster>) {
        Log.d(TAG, "approveWaitingRoomUsers()")
        // REQUESTING is posted before the call, so the UI can show progress. The local lists are
        // not changed by this method.
        approveResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)

        binderInteractor.setWaitingRoomUserStatus(rosterList, ApprovalStatus.approved, object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "approveWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                )
                approveResult.value =
                    AsyncResult(AsyncResult.RequestState.FAILED, errorCode, message)
            }

            override fun onSuccess(result: Void?) {
                Log.d(TAG, "approveWaitingRoomUsers() onCompleted")
                // On success, the result carries the same list that was passed in.
                approveResult.value = AsyncResult(rosterList, AsyncResult.RequestState.COMPLETED)

            }
        })
    }

    fun blockWaitingRoomUser(sessionRoster: SessionRoster) {
        Log.d(TAG, "blockWaitingRoomUser()")
        // Mirrors the approval flow, but with the blocked status and a single-roster result.
        blockResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        // The single roster goes through the same setWaitingRoomUserStatus call as approval, wrapped in a
        // one-element list.
        val list = arrayListOf<SessionRoster>()
        list.add(sessionRoster)
        binderInteractor.setWaitingRoomUserStatus(list, ApprovalStatus.blocked, object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "blockWaitingRoomUser() onError, errorCode=$errorCode, message=$message"
                )
                blockResult.value =
                    AsyncResult(AsyncResult.RequestState.FAILED, errorCode, message)

            }

            override fun onSuccess(result: Void?) {
                Log.d(TAG, "blockWaitingRoomUser() onCompleted")
                blockResult.value =
                    AsyncResult(sessionRoster, AsyncResult.RequestState.COMPLETED)
            }
        })
    }

}
