package com.belrazo.mepsdk.archived

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.call.Call
import app.call2.CallManager2
import app.chatmodel.AsyncResult
import app.feed.ConversationManager
import app.feed.CoreManager
import app.feed.RepositoryListener
import app.livechat.MEPClientDelegate
import app.resources.MepClient
import binder.members.MemberInviter
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.PresenceInteractor
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.mepsdk.chat2.ChatWrapper
import com.belrazo.mepsdk.model.ChatImpl
import com.belrazo.mepsdk.user.UserContactAdapter
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import app.callback.ResultCallback
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class ClientArchivedViewModel : ViewModel() {
    val team: MutableList<UserBinder> = mutableListOf()
    val flow: MutableList<UserBinder> = mutableListOf()
    val groups: MutableList<UserBinder> = mutableListOf()

    var teamSizeSum: Int = 0
        private set
    var flowSizeSum: Int = 0
        private set
    var groupSizeSum: Int = 0
        private set

    private lateinit var manager: ConversationManager

    val completion = MutableLiveData<AsyncResult<Boolean>>()
    val callState = MutableLiveData<AsyncResult<UserBinder>>()

    /**
     * Every callback sets completion.value, and LiveData's setValue requires the main thread, so
     * these callbacks must arrive on it.
     */
    private val conversationListener = object : RepositoryListener<UserBinder> {
        override fun onDeleted(elements: MutableCollection<UserBinder>?) {
            // isBoardType100 is checked before isStandard, so a binder matching both goes to flow
            // only.
            elements?.forEach {
                if (it.isBoardType100) {
                    flow.remove(it)
                } else if (it.isStandard) {
                    groups.remove(it)
                } else {
                    team.remove(it)
                }
            }
            team.sortAndMark()
            flow.sortAndMark()
            groups.sortAndMark()
            completion.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
        }

        override fun onCreated(elements: MutableCollection<UserBinder>?) {
            elements?.forEach {
                if (it.isBoardType100) {
                    flow.add(it)
                } else if (it.isStandard) {
                    groups.add(it)
                } else {
                    team.add(it)
                }
            }
            team.sortAndMark()
            flow.sortAndMark()
            groups.sortAndMark()
            completion.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
            queryPresenceStatus()
        }

        override fun onItemsLoaded(elements: MutableCollection<UserBinder>?) {
            // A null collection leaves the lists as they are and posts no completion.
            elements ?: return

            team.clear()
            flow.clear()
            groups.clear()
            // Team is the remainder, meaning all elements minus flow minus groups. removeAll
            // matches by equals, so team must be filled only after flow and groups are complete.
            flow.addAll(elements.filter { it.isBoardType100 })
            groups.addAll(elements.filter { it.isStandard })
            team.addAll(elements)
            team.removeAll(flow)
            team.removeAll(groups)

            team.sortAndMark()
            flow.sortAndMark()
            groups.sortAndMark()
            updateSums()

            Log.d("ClientArchivedViewModel", "team size=${team.size}, flow size =${flow.size}, groups size=${groups.size}")
            completion.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
            queryPresenceStatus()
        }

        // The elements are not read here. Updated entries are already in the lists, so only their
        // order is refreshed.
        override fun onUpdated(elements: MutableCollection<UserBinder>?) {
            team.sortAndMark()
            flow.sortAndMark()
            groups.sortAndMark()
            completion.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
        }

    }

    private val comparator = UserBinderComparator()

    // Sums the unread counts of the items after the first three of each list
    private fun updateSums() {
        // With three or fewer items the previous sum is kept unchanged.
        if (team.size > 3) {
            // For example, unread counts 2, 0, 1, 4, 3 give 4 + 3 = 7.
            teamSizeSum = team.withIndex().filter { it.index >= 3 }.fold(0) { acc, item -> acc + item.value.feedUnreadCount }
        }
        if (flow.size > 3) {
            flowSizeSum = flow.withIndex().filter { it.index >= 3 }.fold(0) { acc, item -> acc + item.value.feedUnreadCount }
        }
        if (groups.size > 3) {
            groupSizeSum = groups.withIndex().filter { it.index >= 3 }.fold(0) { acc, item -> acc + item.value.feedUnreadCount }
        }
    }

    // Entities stay marked while the list is being sorted
    private fun MutableList<UserBinder>.sortAndMark() {
        this.markList()
        this.sortList()
        this.unmarkList()
    }

    private fun MutableList<UserBinder>.sortList() {
        Collections.sort(this, comparator)
    }

    private fun MutableList<UserBinder>.markList() {
        this.forEach { it.setCacheEnabled(true) }
    }

    private fun MutableList<UserBinder>.unmarkList() {
        this.forEach { it.setCacheEnabled(false) }
    }

    private fun queryPresenceStatus() {
        // Presence is queried only for team binders. An empty team sends no request.
        if (team.isEmpty()) {
            return
        }
        val boardUsers = ArrayList<BoardUser>()
        for (entity in team) {
            boardUsers.add(entity.boardItem)
        }

        CoreManager.getInstance().teamManager.queryPresenceList(boardUsers, object : Callback<List<PresenceInteractor.PresenceData>> {
            override fun onSuccess(t: List<PresenceInteractor.PresenceData>?) {
                Log.d("ClientArchivedViewModel", "query presence status successfully.")
                // COMPLETED is posted again so observers redraw with the fresh presence. A failure
                // is only logged.
                completion.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.d("ClientArchivedViewModel", "query presence status failed, code={}, msg={}", errorCode, message)
            }
        })

    }

    fun startAudioCall(userBinder: UserBinder) {
        Log.d("ClientArchivedViewModel", "startAudioCall()")
        // A delegate chat action listener takes precedence, then the user binder listener. Either
        // one returns before callState is touched.
        val chatActionListener = (MepClient.getClientDelegate() as MEPClientDelegate).getChatActionListener()
        if (chatActionListener != null) {
            Log.i("ClientArchivedViewModel", "startAudioCall: didTapCall")
            chatActionListener.onUserRemoved(ChatWrapper(ChatImpl(userBinder)), null)
            return
        }
        val userBinderListener = (MepClient.getClientDelegate() as MEPClientDelegate).getUserBinderListener()
        if (userBinderListener != null) {
            Log.i("ClientArchivedViewModel", "startAudioCall: didTapMeetNow")
            userBinderListener.onUserAdded(ChatWrapper(ChatImpl(userBinder)), null)
            return
        }

        // REQUESTING is posted only once the call is handled here.
        callState.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        val peer = userBinder.boardItem
        if (peer != null) {
            val meetServiceType = CoreManager.getInstance().userManager.syncManager.sessionServiceType
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType)
            // Only "SERVICE_DEFAULT" starts a call here. Any other service type reports COMPLETED
            // with the binder without starting a call.
            if ("SERVICE_DEFAULT" == meetServiceType) {
                val options = MemberInviter.InviteOptions()
                options.smsEnabled = true
                options.emailEnabled = false
                options.canEdit = CoreManager.getInstance().getBinderManager().canRecordMeet()
                options.binder = userBinder
                options.silent = false
                val cb = object : ResultCallback<Call> {
                    override fun onSuccess(callInfo: Call) {
                        CallManager2.getInstance().setCall(callInfo)
                        callState.value = AsyncResult(userBinder, AsyncResult.RequestState.COMPLETED)
                    }

                    override fun onError(errorCode: Int, errorMsg: String) {
                        Log.w("ClientArchivedViewModel", "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMsg)
                        callState.value = AsyncResult(AsyncResult.RequestState.FAILED, errorCode)
                    }
                }
                LiveMeetManager.getInstance().startAudioCall(null, UserContactAdapter(peer), options, cb)
            } else {
                callState.value = AsyncResult(userBinder, AsyncResult.RequestState.COMPLETED)
            }
        } else {
            Log.w("ClientArchivedViewModel", "Peer is null.")
            callState.value = AsyncResult(AsyncResult.RequestState.FAILED)
        }

    }

    override fun onCleared() {
        super.onCleared()
        // startObserving must have run before the model is cleared. Otherwise the lateinit manager
        // is unset and this line throws.
        manager.removeRelationListener(conversationListener)
    }

    fun startObserving() {
        // REQUESTING is posted before the listener is registered, so the listener's COMPLETED
        // always follows it.
        completion.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        manager = CoreManager.getInstance().sessionManager
        manager.addRelationListener(conversationListener)
    }

    /**
     * Active binders come before inactive ones, and within each group the newest last activity
     * comes first. For example, active at t=50, inactive at t=90 and active at t=80 sort as 80,
     * 50, 90.
     */
    private class UserBinderComparator : Comparator<UserBinder> {
        override fun compare(u1: UserBinder, u2: UserBinder): Int {
            val isU1Inactive = u1.isInactive
            val isU2Inactive = u2.isInactive
            if (isU1Inactive && !isU2Inactive) {
                return 1
            }
            if (!isU1Inactive && isU2Inactive) {
                return -1
            }
            val ts1 = BinderUtil.getLastActivityTime(u1)
            val ts2 = BinderUtil.getLastActivityTime(u2)
            if (ts1 < ts2) {
                return 1
            } else if (ts1 > ts2) {
                return -1
            }
            // Ties return 0, and Collections.sort is stable, so equal binders keep their prior
            // relative order.
            return 0
        }
    }

    companion object {
        private const val TAG = "ClientArchivedViewModel"
    }

}
