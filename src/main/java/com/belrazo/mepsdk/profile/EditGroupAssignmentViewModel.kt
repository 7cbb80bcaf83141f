/*
 * Loads the groups the current user can assign clients to and works out which of them the user
 * already belongs to. It can then apply a changed selection by adding and removing that
 * membership. loadClientGroups fills groups, clientGroupIds and teamIds and reports progress
 * through loadState. updateClientGroups compares a new selection with teamIds, reports through
 * updateState and posts an ActionResult event carrying the selected ids as JSON. Each
 * callback-based interactor call is wrapped in a suspending function, so the steps run one after
 * another inside viewModelScope, and currentUser must be set first for any membership to be
 * matched or changed.
 */
package com.belrazo.mepsdk.profile

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import org.greenrobot.eventbus.EventBus
import com.google.gson.Gson
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.BinderQueryInteractor2
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl
import app.feed.model.ActionResult
import kotlin.coroutines.resume
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.chatmodel.AsyncResult

class EditGroupAssignmentViewModel : ViewModel() {
    /**
     * Ids of the listed groups whose member list contains the current user; filled by
     * loadClientGroups and used by updateClientGroups as the baseline to compare against.
     */
    val teamIds = mutableListOf<String>()
    /**
     * Holds only ids returned by fetchClientGroups, never those that come only from the user's
     * clientTeams.
     */
    val clientGroupIds = mutableListOf<String>()
    val groups = mutableListOf<UserTeam>()
    var currentUser: User2? = null
    val loadState = MutableLiveData<AsyncResult<Boolean>>()
    val updateState = MutableLiveData<AsyncResult<Boolean>>()
    private val interactor: BinderQueryInteractor2
    /**
     * Orders by name ignoring case, so "alpha" sorts before "Beta".
     */
    val groupComparator: java.util.Comparator<UserTeam> = java.util.Comparator { o1, o2 ->
        o1.groupName.compareTo(o2.groupName, ignoreCase = true)
    }

    init {
        interactor = UserTeamsInteractorImpl()
    }

    fun updateClientGroups(newGroups: List<UserTeam>) {
        // Set before launching so observers see REQUESTING at once.
        updateState.setValue(AsyncResult(AsyncResult.RequestState.REQUESTING))

        viewModelScope.launch {
            val ids = newGroups.map { it.groupId }
            // Example: teamIds [a, b] and new ids [b, c] give addedIds {c} and removeIds {a}; b is
            // left untouched.
            val addedIds = ids.subtract(teamIds.toSet())
            val removeIds = teamIds.subtract(ids.toSet())
            // With no currentUser no call is made, yet the event and COMPLETED below are still
            // posted.
            currentUser?.let { user ->
                channelFlow {
                    // All additions run before any removal, one at a time, because each call
                    // suspends until its callback resumes it.
                    if (addedIds.isNotEmpty()) {
                        addedIds.forEach {
                            val result = addUserToGroup(user, UserTeam().apply { objectId = it })
                            if (result) {
                                send(true)
                            } else {
                                // A false result marks the whole update FAILED and cancels the
                                // producer scope.
                                updateState.value = AsyncResult(AsyncResult.RequestState.FAILED)
                                cancel()
                            }
                        }
                    }
                    if (removeIds.isNotEmpty()) {
                        removeIds.forEach {
                            val result = removeUserFromGroup(user, UserTeam().apply { objectId = it })
                            if (result) {
                                send(true)
                            } else {
                                updateState.value = AsyncResult(AsyncResult.RequestState.FAILED)
                                cancel()
                            }
                        }
                    }
                }.collect { }
            }

            // The full new selection is serialized, not just the changes, e.g. ["b","c"] under the
            // key "groups".
            val json = Gson().toJson(ids)
            val event = ActionResult(236)
            event.extras = Bundle().apply {
                putString("groups", json)
            }
            EventBus.getDefault().post(event)

            updateState.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
        }
    }

    fun loadClientGroups() {
        // Cleared first so a repeated load does not add duplicate entries.
        teamIds.clear()
        clientGroupIds.clear()
        groups.clear()
        loadState.setValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        viewModelScope.launch {
            // The user's own client teams, merged below with the fetched groups.
            val result = currentUser?.clientTeams
            val clientGroups = fetchClientGroups()
            clientGroups?.let {
                clientGroupIds.addAll(it.map { it.groupId })
            }
            if (result != null) {
                if (clientGroups != null) {
                    val list: MutableList<UserTeam> =
                        ArrayList(clientGroups.plus(result))
                    val set: HashSet<String> = HashSet()
                    val filtered: MutableList<UserTeam> = ArrayList()
                    for (item: UserTeam in list) {
                        val key: String = item.groupId
                        if (set.add(key)) {
                            filtered.add(item)

                        }
                    }
                    groups.addAll(filtered)

                }
            } else if (clientGroups != null) {
                groups.addAll(clientGroups)
            }
            // Members are fetched one group at a time. A failed fetch gives null, which counts as
            // the user not being a member.
            groups.forEach { group ->
                val members = fetchGroupMembers(group)
                if (members?.map { it.userId }?.contains(currentUser?.userId) == true) {
                    teamIds.add(group.groupId)
                }
            }
            // Sorting happens after the membership checks, which do not depend on order.
            groups.sortWith(groupComparator)
            loadState.setValue(AsyncResult(AsyncResult.RequestState.COMPLETED))
        }
    }

    /**
     * Org admins get every business group, keeping only entries whose type is 20; other users get
     * the teams they manage. Either error path resumes with null, so callers treat a failure like
     * having no groups.
     */
    private suspend fun fetchClientGroups(): Collection<UserTeam>? {
        return suspendCancellableCoroutine { continuation ->
            if (MyProfileInteractorImpl.getInstance().settings.isOrgAdmin) {
                val callback: Callback<Collection<UserTeam>> = object : Callback<Collection<UserTeam>> {
                    public override fun onSuccess(result: Collection<UserTeam>?) {
                        continuation.resume(result?.filter { it.type == 20 })
                    }

                    public override fun onError(errCode: Int, msg: String?) {
                        continuation.resume(null)
                    }
                }
                BizGroupInteractorImpl().getGroups(callback)
            } else {
                interactor.retrieveManagedTeams(object : Callback<Collection<UserTeam>> {
                    override fun onError(errCode: Int, msg: String?) {
                        continuation.resume(null)
                    }

                    override fun onSuccess(result: Collection<UserTeam>?) {
                        continuation.resume(result)
                    }
                })
            }
        }
    }

    /**
     * Any error code other than 3000 resumes with false, which makes updateClientGroups post
     * FAILED.
     */
    private suspend fun addUserToGroup(user: User2, group: UserTeam): Boolean {
        return suspendCancellableCoroutine { continuation ->
            interactor.assignToClientGroup(listOf(user.userId), group, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errCode: Int, msg: String?) {
                    // Error code 3000 still counts as success
                    continuation.resume(errCode == 3000)
                }
            })
        }
    }

    /**
     * Unlike addUserToGroup, this passes the whole User2 rather than a list of user ids.
     */
    private suspend fun removeUserFromGroup(user: User2, group: UserTeam): Boolean {
        return suspendCancellableCoroutine { continuation ->
            interactor.unAssignFromClientGroup(user, group, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errCode: Int, msg: String?) {
                    // Error code 3000 still counts as success
                    continuation.resume(errCode == 3000)
                }
            })
        }
    }

    /**
     * Resumes with null on error, so loadClientGroups treats that group as having no members.
     */
    private suspend fun fetchGroupMembers(group: UserTeam): List<BizGroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            interactor.retrieveClientGroupMembers(group, object : Callback<List<BizGroupMember>> {
                override fun onSuccess(result: List<BizGroupMember>?) {
                    continuation.resume(result)
                }

                override fun onError(errCode: Int, msg: String?) {
                    continuation.resume(null)
                }
            }, true)
        }
    }
}
