/*
 * Loads a scheduled workspace and splits its members into team members and other members for
 * display, with each list sorted and the count published. initialize registers as a presence
 * listener and wires binder and item listeners. It then loads the UserBinder, and once the
 * offline-changed callback sets currentBinder, teams and members are loaded in a coroutine. Every
 * change ends in updateMemberLists, which rebuilds both lists from allMembers and cachedMembers
 * and then queries presence for the non-team members. Presence results write status into each
 * member's rank and flip presenceReady. Call dispose to detach the listeners.
 */
package com.belrazo.mepsdk.schedule

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.PresenceInteractor
import com.belrazo.util.Log

import app.feed.CoreManager
import app.feed.PresenceManager

import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScheduledWorkspaceViewModel : ViewModel(), PresenceManager.BatchStatusListener {

    companion object {
        private const val TAG = "ScheduledWorkspaceViewModel"
    }

    private var binderInteractor: BinderInteractor? = null
    private var presenceManager: PresenceManager? = null
    var currentBinder: BinderEntity? = null
    private var currentMembers: List<BoardUser>? = null

    val binderData = MutableLiveData<BinderEntity>()
    val teamMembers = MutableLiveData<List<BoardUser>>()
    val otherMembers = MutableLiveData<List<BoardUser>>()
    val membersCount = MutableLiveData<Int>()
    val presenceReady = MutableLiveData<Boolean>()
    /**
     * Extra members shown under otherMembers. Add events remove entries from it and remove events
     * put them back.
     */
    private var cachedMembers: MutableList<BoardUser> = arrayListOf()
    /**
     * The base member list that updateMemberLists filters. It is replaced wholesale by each
     * successful load.
     */
    private val allMembers: MutableList<BoardUser> = arrayListOf()

    private val memberComparator: Comparator<BoardUser> = MemberComparator()

    fun dispose() {
        binderInteractor?.clearListeners()
        presenceManager?.removeBatchStatusListener(this);
    }

    fun initialize(userBinder: UserBinder) {
        presenceManager = CoreManager.getInstance().getTeamManager()
        presenceManager!!.addBatchStatusListener(this)
        binderInteractor = BinderInteractorImpl()
        binderInteractor!!.apply {
            addBinderListener(object : BinderInteractor.BinderListenerAdapter() {
                override fun onItemsLoaded(members: List<BoardUser>) {
                    super.onItemsLoaded(members)
                    loadMembers()
                }

                override fun onOfflineChanged(offlineChanged: Boolean) {
                    super.onOfflineChanged(offlineChanged)
                    // A fresh BinderEntity holding only the board id replaces any earlier one, and
                    // it must exist before updateMemberLists reads it.
                    currentBinder = BinderEntity()
                    currentBinder!!.objectId = (userBinder.boardId)
                    binderData.value = currentBinder!!
                    // Load teams, and then load members when ready
                    loadTeamsAndMembers()
                }

                override fun onItemsUpdated(members: List<BoardUser>) {
                    super.onItemsUpdated(members)
                    loadMembers()
                }

                override fun onItemsDeleted(members: List<BoardUser>) {
                    super.onItemsDeleted(members)
                    loadMembers()
                }
            })

            addItemListener(object : BinderInteractor.ItemListener {
                override fun onItemsAdded(addedItems: List<BoardUser>?) {
                    // An added item leaves the cached extras, and a removed item returns to them;
                    // either way both lists are rebuilt.
                    cachedMembers.removeAll(addedItems!!)
                    updateMemberLists()
                }

                override fun onItemsRemoved(removedItems: List<BoardUser>?) {
                    cachedMembers.addAll(removedItems!!)
                    updateMemberLists()
                }

                override fun onItemsChanged(changedItems: List<BoardUser>?) {
                    updateMemberLists()
                }
            })
        }
        // load workspace data
        binderInteractor!!.loadUserBinder(userBinder, null)
    }

    /**
     * Turns the callback API into a suspend call. An error resumes with null instead of throwing,
     * so the caller treats failure as "no data". If binderInteractor is null, the callback never
     * runs and the coroutine stays suspended.
     */
    private suspend fun fetchTeams(): List<BoardUser>? {
        return suspendCoroutine { continuation ->
            binderInteractor?.loadPendingItems(object : Callback<List<BoardUser>> {
                override fun onSuccess(response: List<BoardUser>) {
                    continuation.resume(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null)
                }
            })
        }
    }

    private suspend fun fetchMembers(): List<BoardUser>? {
        return suspendCoroutine { continuation ->
            binderInteractor?.subscribeTeams(object : Callback<List<BoardUser>> {
                override fun onSuccess(response: List<BoardUser>) {
                    continuation.resume(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null)
                }
            })
        }
    }

    private fun loadTeamsAndMembers() {
        viewModelScope.launch {
            // The two fetches run one after the other, not in parallel. A null result leaves the
            // matching list as it was, and the lists are rebuilt even when both fetches fail.
            val teams = fetchTeams()
            val members = fetchMembers()
            teams?.let {
                allMembers.clear()
                allMembers.addAll(teams.toList())
            }
            members?.let {
                cachedMembers.clear()
                cachedMembers.addAll(members.toList())
            }
            updateMemberLists()
        }
    }

    private fun loadMembers() {
        binderInteractor?.loadBinderItems(object : Callback<List<BoardUser>> {
            override fun onSuccess(response: List<BoardUser>) {
                allMembers.clear()
                allMembers.addAll(response.toList())
                updateMemberLists()
            }

            override fun onError(errorCode: Int, message: String?) {}
        })
    }

    fun updateMemberLists() {
        // Users marked isFromTeam are left out of both displayed lists and out of the presence
        // query.
        val currentMembers = arrayListOf<BoardUser>()
        allMembers.forEach { boardUser ->
            if (!boardUser.isFromTeam) {
                currentMembers.add(boardUser)
            }
        }
        // Update team members
        val teamUserIds = ArrayList<String>(currentBinder!!.lastWorkflow.roleStringValues.values.filterNotNull())
        val teams =
            currentMembers.filter { boardUser -> teamUserIds.contains(boardUser.userId) }
                .sortedWith(memberComparator)
        teamMembers.value = teams
        val none = arrayListOf<BoardUser>().apply {
            addAll(cachedMembers)
            this.addAll(currentMembers.filter { boardUser ->
                !teamUserIds.contains(
                    boardUser.userId
                )
            })
        }
        otherMembers.value = none.sortedWith(memberComparator)
        // The count is taken against allMembers, which still includes isFromTeam users. For
        // example, 10 in allMembers with 3 team members gives 7.
        membersCount.value = allMembers.size - teams.size
        queryPresence(currentMembers)
    }

    private fun queryPresence(members: List<BoardUser>) {
        // Stored so that onBatchStatusChanged can match incoming presence data against the last
        // queried members.
        currentMembers = members
        presenceManager?.fetchPresence(members, object : Callback<Void?> {
            override fun onSuccess(v: Void?) {
                Log.d(TAG, "query presence status successfully.")
                presenceReady.value = true
            }

            override fun onError(errorCode: Int, message: String) {
                Log.d(
                    TAG,
                    "query presence status failed, code={}, msg={}",
                    errorCode,
                    message
                )
            }
        })
    }

    override fun onBatchStatusChanged(datas: Collection<PresenceInteractor.PresenceData>) {
        for (data in datas) {
            // Presence entries for users outside the last query are skipped. presenceReady is
            // still posted even when nothing matched.
            val member = currentMembers?.find {
                data.userId == it.userId
            } ?: continue
            member.rank = data.status
        }
        presenceReady.value = true
    }

    /**
     * Sorts the current user first, then limited-access users ahead of the rest. Among
     * limited-access users, deleted or disabled ones go after active ones. Ties fall back to a
     * case-insensitive name order; for example, a limited "bob" sorts before an unrestricted
     * "Alice".
     */
    class MemberComparator : Comparator<BoardUser> {
        override fun compare(u1: BoardUser, u2: BoardUser): Int {
            if (u1.isMyself) return -1
            if (u2.isMyself) return 1
            if (u1.isLimitedAccess && !u2.isLimitedAccess) {
                return -1
            } else if (!u1.isLimitedAccess && u2.isLimitedAccess) {
                return 1
            } else {
                if (u1.isLimitedAccess && u2.isLimitedAccess) {
                    if ((u1.isBoardUserDeleted || u1.isDisabled) && !u2.isBoardUserDeleted && !u2.isDisabled) {
                        return 1
                    } else if (!u1.isBoardUserDeleted && !u1.isDisabled && (u2.isBoardUserDeleted || u2.isDisabled)) {
                        return -1
                    }
                }
            }
            return u1.name.compareTo(
                u2.name,
                ignoreCase = true
            )
        }
    }
}
