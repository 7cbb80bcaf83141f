/*
 * Holds one open project (a UserBinder) together with the chat controller and presenter built for
 * it. openPrimaryProject, or chooseProject through it, publishes REQUESTING on projectLiveData.
 * reInit then swaps binder and board, drops the old chat model when the board id changes, takes a
 * cached ChatController or builds one, and configures it. Observers then get COMPLETED or FAILED.
 * Methods that forward to the controller or presenter use safe calls, so they do nothing before a
 * project is opened. onCleared releases the presenter.
 */
package com.belrazo.mepsdk.header

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.model.ChatImpl
import com.belrazo.mepsdk.members.sortBinderMembers
import com.belrazo.mepsdk.timeline.UserBinderObserver
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.workflow.ChatPresenter
import com.belrazo.mepsdk.workflow.InviteView

import app.binder.BinderFragment
import app.binder.controller.ChatController
import app.binder.support.SharedCache
import app.chat.settings.ChatConfig
import app.chatmodel.AsyncResult
import app.feed.CoreManager
import app.resources.ClientInternal

class ProjectViewModel : ViewModel() {

    companion object {
        private const val TAG = "ProjectViewModel"
    }

    private val chatEnabled: Boolean =
        CoreManager.getInstance().userManager.syncManager.isChatWorkspaceEnabled

    var tabId = -1

    var board: BinderEntity? = null
        private set
    var binder: UserBinder? = null
        private set

    /**
     * Recomputed on every reInit by comparing board ids, so the first open after construction (old
     * binder null, new id "B1") gives true.
     */
    private var isProjectChanged = false
    fun isProjectChanged(): Boolean {
        return isProjectChanged
    }

    private var chatController: ChatController? = null

    private var timelinePresenter: ChatPresenter? = null

    /**
     * Must run after chatController is assigned, since it changes only that controller; the
     * forward flag is read with !!, so a null flag throws here.
     */
    private fun configureChat() {
        val config = ChatConfig().apply {
            isLocationEnabled = true
            isReadReceiptEnabled = true
            setForwardMessageEnabled(
                ClientInternal.observeAccountFlag().get()!!)
            isTabsEnabled = false
        }

        chatController?.let {
            // Local binders ask for quick links with an empty board id instead of their own.
            val boardId = if (binder?.isLocal == true) "" else binder?.boardId
            val items = ClientInternal.getQuickLinksData(boardId)
            it.setFeedItems(items)
            it.config = config
        }
    }

    private fun reInit(b: UserBinder?) {
        // Reopening "B1" while "B1" is open gives false, so the existing presenter is kept rather
        // than rebuilt.
        isProjectChanged = binder?.boardId != b?.boardId
        Log.d(TAG, "reInit: isProjectChanged=$isProjectChanged")
        if (isProjectChanged) {
            // Runs before binder is replaced because clearChatModel removes the cache entry under
            // the old binder's board id.
            clearChatModel()
        }

        binder = b
        // A new entity carrying only objectId replaces the previous board on every call.
        board = BinderEntity()
        if (b != null) {
            board!!.objectId = b.boardId

            // Build chat controller.
            chatController = SharedCache.getInstance()
                .get(b.boardId, "ChatController") as? ChatController
                ?: ChatController(ChatImpl(b))

            // Configure chat.
            configureChat()

            // Attach binder to presenter.
            if (isProjectChanged || timelinePresenter == null) {
                timelinePresenter = ChatPresenter()
                timelinePresenter?.attachBinder(b)
            }
        }
    }

    private fun clearChatModel() {
        Log.d(TAG, "clearChatModel: ")
        SharedCache.getInstance().remove(binder?.boardId, "ChatSearchController")
        timelinePresenter?.detachView()
        timelinePresenter?.cleanup()
    }

    fun preScheduleMeet() {
        Log.d(TAG, "preScheduleMeet: ")
        timelinePresenter?.filterOutPendingUser()
    }

    fun updateSrBinderStatus() {
        Log.d(TAG, "updateSRBinderStatus: ")
        timelinePresenter?.updateACDRequest(binder)
    }

    fun replaceChatFragment(newInstance: Fragment) {
        Log.d(TAG, "replaceChatFragment: ")
        chatController?.replaceChatFragment(newInstance)
    }

    fun openPrimaryProject(b: UserBinder?) {
        Log.d(TAG, "openPrimaryProject: ")

        // States always go REQUESTING, then COMPLETED or a FAILED result with code 404; LiveData's
        // value setter must be called on the main thread.
        projectLiveData.value = AsyncResult(AsyncResult.RequestState.REQUESTING)

        b?.let {
            reInit(it)
            projectLiveData.value = AsyncResult(it, AsyncResult.RequestState.COMPLETED)
        }

        if (b == null) {
            projectLiveData.value =
                AsyncResult(AsyncResult.RequestState.FAILED, 404, "project not found")
        }
    }

    fun attachView(view: InviteView) {
        timelinePresenter?.attachView(view)
    }

    val description: String
        get() = board?.description ?: ""

    fun getDisplayTitle(): String {
        return if (isEmptyProject) {
            ""
        } else BinderUtil.getDisplayTitle(board)
    }

    fun openFeed(mFeedId: String) {
        chatController?.scrollToFeed(mFeedId)
    }

    fun startAudioCall(video: Boolean) {
        Log.d(TAG, "startAudioCall: video=$video")
        timelinePresenter?.startAudioCall(video)
    }

    val isEmptyProject: Boolean
        get() = binder == null || binder!!.isDeleted || binder?.isBoardType100 == false

    val binderCount: Int
        get() = if (binder == null) 0 else binder!!.feedUnreadCount

    fun hasActiveCall(): Boolean {

        if (!CoreManager.getInstance().userManager.syncManager.isCallEnabled) {
            return false
        }

        if (BinderUtil.needsReview(board)) {
            return false
        }

        val members = timelinePresenter?.members ?: return false
        // Counts members whose requestingUserStatus equals 10; the result is false when calls are
        // disabled, the board needs review or no presenter exists.
        val count = members.count { member -> member.requestingUserStatus == 10 }

        return count > 0
    }

    /** The drawer is asked for while no project is shown. */
    fun shouldShowDrawer(): Boolean = isEmptyProject

    fun hasProjects(): Boolean {
        return UserBinderObserver.getChats().isNotEmpty()
    }

    val activeCallCount: Int
        get() {
            // Same count as hasActiveCall but without the call-enabled and review checks.
            val members = timelinePresenter?.members ?: return 0
            val count = members.count { member -> member.requestingUserStatus == 10 }
            return count
        }

    fun getMemberLists(): HeaderMembersData {

        val historyMap = mutableMapOf<String, MutableList<String>>()
        // Workflow roles whose string value is empty; they are sorted by displayName on return.
        val workflows = board?.lastWorkflow?.roles?.filter { role -> role.isStringValueEmpty() }
            ?: emptyList()

        // Steps kept when they are board members or not from a team.
        val assignedMembers = board?.lastWorkflow?.allSteps?.filter { member ->
            return@filter  member.isBoardMemberType || !member.isFromTeam
        } ?: emptyList()

        // Teams and members that are not assigned in the workflow.
        val assignedTeams = mutableListOf<BoardUser>()
        board?.teams?.forEach { team ->
            if (!assignedMembers.contains(team)) {
                assignedTeams.add(team)
            }
        }

        // A member with teams [t1, t2] and userId u1 adds u1 to both t1's and t2's lists in
        // historyMap; non-team members missing from the workflow join the unassigned list.
        board?.getFilteredMembers(true)?.forEach { member ->

            if (!member.isFromTeam) {
                if(!assignedMembers.contains(member)) {
                    assignedTeams.add(member)
                }
            }

            // Set the team/member relationship.
            member.teams?.forEach { teamId ->

                if (historyMap[teamId] == null) {
                    historyMap[teamId] = mutableListOf()
                }

                historyMap[teamId]?.add(member.userId)
            }
        }

        return HeaderMembersData(
            workflows.sortedBy { it.displayName },
            assignedMembers.sortBinderMembers(),
            assignedTeams.sortBinderMembers(),
            historyMap
        )
    }

    fun chooseProject() {
        Log.d(TAG, "chooseProject: ")
        val list = UserBinderObserver.getChats()
        // Prefers the first chat whose binder isBoardType100, else the last one; an empty list
        // leaves projectLiveData untouched.
        val b = list.find { it.binder.isBoardType100 } ?: list.lastOrNull()
        b?.let { openPrimaryProject(it.binder) }
    }

    /** Leaves the open project (DELETE_BOARD for its board); a failure is only logged. */
    fun leaveProject() {
        Log.d(TAG, "leaveProject: ")
        timelinePresenter?.leaveProject()
    }

    fun switchTab(toTab: Int) {
        Log.d(TAG, "switchTab: toTabId=$toTab")
        chatController?.switchTab(toTab)
    }

    fun createChatFragment(): BinderFragment? {
        Log.d(TAG, "createChatFragment: ")
        val fragment = chatController?.createFragment()
        // Null when no controller exists or the fragment is not a BinderFragment.
        return fragment as? BinderFragment
    }

    override fun onCleared() {
        clearChatModel()
        super.onCleared()
    }

    /**
     * Its initializer runs during construction, so it is set before any method can use it.
     */
    val projectLiveData = MutableLiveData<AsyncResult<UserBinder>>()
}
