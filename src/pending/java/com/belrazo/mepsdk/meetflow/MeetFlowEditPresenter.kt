package com.belrazo.mepsdk.meetflow

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.contact2.MeetInfo
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import app.util2.StringUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MeetFlowEditPresenter() : BaseMeetMembersPresenter(), CoroutineScope by MainScope() {
    /** The not-ended meets that share the opened meet's tag, sorted by start; null until loaded. */
    private var sameTagBinders: MutableList<UserBinder>? = null

    fun getSameTagBinders(): MutableList<UserBinder>? = sameTagBinders

    fun setSameTagBinders(binders: MutableList<UserBinder>?) {
        sameTagBinders = binders
    }

    /** The meets share the tag of the opened meet's original session key. */
    private suspend fun awaitFetchAllMeetsHasSameMeetTag(): Collection<UserBinder>? =
        suspendCancellableCoroutine { meetingHelper.queryBinders(userBinder.originalSessionKey, FetchSameTagMeetsCallback(it)) }

    private suspend fun deleteNormalMeetCoroutine() {
        // Marked ended before the delete starts, so the flag is already set while the request is
        // pending.
        meetEnded = true
        view?.showLoading()
        awaitDeleteNormalMeet(userBinder)
        view?.hideLoading()
        view?.setEditable(true)
        view?.onMeetClosed()
    }

    private suspend fun deleteRecurringMeetCoroutine() {
        view?.showLoading()
        // Taken for a recurring meet, or for any meet without an original session key. Otherwise
        // only the current meet is deleted.
        if (userBinder.isRecurringMeet || StringUtils.isNullOrEmpty(userBinder.originalSessionKey)) {
            val meetInfo: MeetInfo = getMeetInfoFromBinder(userBinder)
            meetInfo.hostEmail = null
            meetInfo.description = ""
            // A null result returns here, skipping the invites, the date tag and the delete below.
            val newMeetView: UserBinder = awaitScheduleMeetNew(meetInfo) ?: return
            val invitees: MutableList<ContactInfo<*>> = ArrayList()
            val attendees: MutableList<ContactInfo<*>> = ArrayList()
            for (boardUser in visibleMembers) {
                // Disabled users and the current user are never carried into the new meet.
                if (boardUser.isDisabled || boardUser.isMyself) {
                    continue
                }
                // Users that are not board members, with status 0 or sortOrder 10, go in as
                // invitees; everyone else goes in as an attendee.
                if (!boardUser.isBoardMemberType && (boardUser.status == 0 || boardUser.sortOrder == 10)) {
                    invitees.add(ContactInfo(boardUser))
                } else {
                    attendees.add(ContactInfo(boardUser))
                }
            }
            // Both lists target the same new meet; only the third flag differs, true for invitees
            // and false for attendees.
            awaitPreInviteMember(newMeetView, invitees, true, true, userBinder.getBoardId())
            awaitPreInviteMember(newMeetView, attendees, false, true, userBinder.getBoardId())
            // The date is tagged in the original series before the new meet is deleted; errors
            // here are not fatal.
            awaitTagThisDateInOriginalRecurringMeet(true)
            awaitDeleteNormalMeet(newMeetView)
        } else {
            awaitDeleteNormalMeet(userBinder)
        }
        view?.hideLoading()
        view?.setEditable(true)
        view?.onMeetClosed()
    }

    override fun attachView(
        view: MeetMembersView?
    ) {
        launch {
            launch(Dispatchers.Main) {
                view?.showLoading()
                // The current session key is recorded as the original only for a recurring meet
                // with no ownerId.
                if (userBinder.isRecurringMeet && StringUtils.isNullOrEmpty(ownerId)) {
                    awaitUpdateOriginalSessionKeyPre(userBinder, userBinder.meetSessionKey)
                }
                // only this page loads the meets that share the meet tag
                if (pageSize != 30) {
                    super.attachView(view)
                } else {
                    val sameTagBinders: Collection<UserBinder>? = awaitFetchAllMeetsHasSameMeetTag()
                    val tempBinders: MutableList<UserBinder>? = sameTagBinders?.let { binders: Collection<UserBinder> ->
                        val tempList: MutableList<UserBinder> = ArrayList(binders)
                        // Sorted ascending by BinderUtil.getSortKey, so the ended-meet filter
                        // below keeps that order.
                        tempList.sortWith(UserBinderComparator())//按照时间从小到大排序
                        val notEndedBinders: MutableList<UserBinder> = ArrayList()
                        for (temp in tempList) {
                            if (temp.isMeetEnded) {
                                continue
                            }
                            notEndedBinders.add(temp)
                        }
                        notEndedBinders
                    }
                    setSameTagBinders(tempBinders)
                    if (getSameTagBinders() != null) {
                        for (binder in getSameTagBinders()!!) {
                            // Every recurring binder whose session key equals its original key
                            // replaces userBinder. If several match, the last one in sorted order wins.
                            if (binder.isRecurringMeet && binder.meetSessionKey == binder.originalSessionKey) {
                                userBinder = binder //更新持有的binder并进行数据绑定
                            }
                        }
                    }
                    super.attachView(view)
                }
            }
        }
    }

    /**
     * deleteAll wins over the recurring check, so a recurring meet with deleteAll removes every
     * same-tag meet rather than one date.
     */
    override fun deleteMeet(deleteSessionly: Boolean, deleteAll: Boolean) {
        launch {
            when {
                deleteAll -> {
                    deleteAllMeetCoroutine()
                }
                userBinder.isRecurringMeet -> {
                    deleteRecurringMeetCoroutine()
                }
                else -> {
                    deleteNormalMeetCoroutine()
                }
            }
        }
    }

    /**
     * Deletes run one after another, each awaited before the next. With no same-tag list, nothing
     * is deleted but the view is still closed.
     */
    private suspend fun deleteAllMeetCoroutine() {//删除所有相同标签的meet
        Log.d("MeetFlowEditPresenterImpl", "deleteAllMeet " + getSameTagBinders())
        view?.showLoading()
        getSameTagBinders()?.forEach { item ->
            awaitDeleteNormalMeet(item)
        }
        view?.hideLoading()
        view?.setEditable(true)
        view?.onMeetClosed()
    }

    /**
     * Errors are only logged; the caller continues either way.
     */
    private suspend fun awaitTagThisDateInOriginalRecurringMeet(tagAsDeleted: Boolean) {
        suspendCancellableCoroutine<Void?> {
            mSDKInteractor.tagThisDateInOriginalRecurringMeet(tagAsDeleted, object : Callback<Void?> {
                override fun onError3(errorCode: Int, message: String) {
                    Log.e("MeetFlowEditPresenterImpl", "messageHandler{} {}", errorCode, message)
                    it.resume(null, null)
                }

                override fun onSuccess(result: Void?) {
                    it.resume(null, null)
                }
            })
        }
    }

    /**
     * Suspends until the delete reports success; DeleteNormalMeetCallback never resumes on error.
     */
    suspend fun awaitDeleteNormalMeet(binder: UserBinder) {
        suspendCancellableCoroutine<Void?> { binder.deleteData(DeleteNormalMeetCallback(it)) }
    }

    /**
     * Opens the given meet in its own interactor and returns it once the binder has loaded; the
     * caller cleans it up.
     */
    suspend fun awaitInitInteractor(binder: UserBinder): BinderInteractor =
        suspendCancellableCoroutine<BinderInteractor?> {
            val interactor = BinderInteractorImpl()
            interactor.addBinderListener(MeetLoadCallback(it, interactor))
            interactor.loadUserBinder(binder, null)
        }!!

    /**
     * Only the sign of the difference matters. Sort keys 100 and 250 give -150, so -1; equal keys
     * give 0.
     */
    private class UserBinderComparator : Comparator<UserBinder> {
        override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
            val timeLhs = BinderUtil.getSortKey(lhs)
            val timeRhs = BinderUtil.getSortKey(rhs)
            return if (timeLhs == timeRhs) {
                0
            } else if (timeLhs - timeRhs > 0) {
                1
            } else {
                -1
            }
        }
    }

    /**
     * Resumes only on success; an error is logged and the awaiting coroutine stays suspended.
     */
    private class RemoveMemberCallback(private val continuation: CancellableContinuation<Void?>) :
        Callback<Void> {
        override fun onSuccess(data: Void?) {
            continuation.resume(null, null)
        }

        override fun onError3(errCode: Int, message: String) {
            Log.e("MeetFlowEditPresenterImpl", "removeMember errorCode{} message{}", errCode, message)
        }
    }

    /**
     * Resumes with the given binder on the first offline change; every other event is ignored.
     */
    private class MeetLoadCallback(
        private var continuation: CancellableContinuation<BinderInteractor?>,
        private val binder: BinderInteractor
    ) : BinderInteractor.BinderListener {
        override fun onOfflineChanged(offline: Boolean) {
            continuation.resume(binder, null)
        }

        override fun onConnected() {}

        override fun onRequestWarning(errorCode: Int, message: String) {

        }

        override fun onRequestCanceled(errorCode: Int, message: String) {

        }

        override fun onRefresh() {}
        override fun onBinderOpened() {}
        override fun onBinderClosed() {}
        override fun onItemsLoaded(items: MutableList<BoardUser>?) {

        }

        override fun onItemsUpdated(items: MutableList<BoardUser>?) {

        }

        override fun onItemsDeleted(items: MutableList<BoardUser>?) {

        }

        override fun onItemChanged(update: BinderInteractor.ItemUpdate?) {}
        override fun onStatusChanged(newStatus: Int) {}
        override fun onItemProgress(item: BoardUser?, progress: Long) {}
        override fun onSyncStarted() {

        }

        override fun onSyncFinished() {

        }

        override fun onRequestFailed(errorCode: Int, message: String) {

        }

        override fun onCompleted2() {}
    }

    /**
     * Errors resume the coroutine like success, so the invite steps always continue.
     */
    private class InviteToMeetCallback(private val continuation: CancellableContinuation<Void?>) :
        Callback<Void?> {
        override fun onSuccess(data: Void?) {
            continuation.resume(null, null)
        }

        override fun onError3(errCode: Int, message: String) {
            Log.e("MeetFlowEditPresenterImpl", "inviteToMeet errorCode{} message{}", errCode, message)
            continuation.resume(null, null)
        }
    }

    /**
     * Resumes only with a successful response; errors are just logged.
     */
    private class RetrieveTeamsCallback(internal var continuation: CancellableContinuation<List<BoardUser>?>) :
        Callback<List<BoardUser>> {

        override fun onSuccess(response: List<BoardUser>) {
            continuation.resume(response, null)
        }

        override fun onError3(errCode: Int, msg: String?) {
            Log.e(
                "MeetFlowEditPresenterImpl",
                "retrieveTeams errorCode={},message={]",
                errCode,
                msg
            )
        }
    }

    /**
     * Resumes only with a successful response; errors are just logged.
     */
    private class RetrieveMembersCallback(internal var continuation: CancellableContinuation<List<BoardUser>?>) :
        Callback<List<BoardUser>> {

        override fun onSuccess(response: List<BoardUser>) {
            continuation.resume(response, null)
        }

        override fun onError3(errCode: Int, msg: String?) {
            Log.e(
                "MeetFlowEditPresenterImpl",
                "retrieveMembers errorCode={},message={]",
                errCode,
                msg
            )
        }
    }

    private class DeleteNormalMeetCallback(private val continuation: CancellableContinuation<Void?>) :
        Callback<UserBinder> {
        override fun onError3(errCode: Int, message: String) {
            Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
        }

        override fun onSuccess(response: UserBinder) {
            Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
            continuation.resume(null, null)
        }
    }

    /**
     * Only success resumes the fetch; on error awaitFetchAllMeetsHasSameMeetTag does not return.
     */
    private class FetchSameTagMeetsCallback(private val continuation: CancellableContinuation<Collection<UserBinder>?>) :
        Callback<Collection<UserBinder>> {

        override fun onError3(errCode: Int, message: String) {
            Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onError{}", message)
        }

        override fun onSuccess(response: Collection<UserBinder>) {
            Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onCompleted")
            continuation.resume(response, null)
        }

    }
}
