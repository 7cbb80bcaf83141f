/*
 * Backs a client-group profile screen: it holds the selected team, its members, managers and
 * binders, and reports loads, membership edits, chats, calls and presence as AsyncResult states in
 * MutableLiveData. Callback-style interactor calls are wrapped into suspend functions with
 * suspendCancellableCoroutine and run from viewModelScope, so the results are written to the
 * shared lists in order within one coroutine. loadMembers or loadMembersAndManagers must run
 * first: they set _team, which the edit methods dereference with !!, and fill the lists that the
 * other checks read. Starting a chat or a call looks up an existing relation through syncManager
 * when the current user and the peer differ in isInternal.
 */
package com.belrazo.mepsdk.clientgroup

import app.call2.CallManager2
import app.chatmodel.AsyncResult
import app.chatmodel.AsyncResult.RequestState
import app.feed.ConversationManager
import app.feed.CoreManager
import app.livechat.MEPClientDelegate
import app.resources.ClientInternal
import app.resources.MepClient
import binder.members.MemberInviter
import chat2.PrivateChatCreator
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.BinderQueryInteractor2
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.mepsdk.user.UserContactAdapter
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.util.Log
import app.callback.ResultCallback
import app.call.Call
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

class ClientGroupProfileViewModel : ViewModel() {
    private val interactor: BinderQueryInteractor2 = UserTeamsInteractorImpl()

    /**
     * Null until a load method sets it; the two load helpers pass it on as is, while the assign
     * and unassign calls assert it non-null with !!.
     */
    private var _team: UserTeam? = null
    /**
     * Set from outside; when true, canAddMembers returns false before any other check.
     */
    var isDisabled = false
    val team get() = _team

    /**
     * These lists change only in the load methods, which clear all three and then refill them;
     * updateClientMembers reads members to compute its diff but does not change it.
     */
    val members: MutableList<BizGroupMember> = ArrayList()
    val managers: MutableList<BizGroupMember> = ArrayList()
    val binders: MutableList<UserBinder> = ArrayList()
    /**
     * Both load methods set this to REQUESTING, but only loadMembersAndManagers sets it to
     * COMPLETED; loadState is the COMPLETED signal that both emit.
     */
    val membersLoadState = MutableLiveData<AsyncResult<Boolean>>()
    val addMemberState = MutableLiveData<AsyncResult<Boolean>>()
    val removeMemberState = MutableLiveData<AsyncResult<Boolean>>()
    val chatState = MutableLiveData<AsyncResult<Boolean>>() // Start chat
    val callState = MutableLiveData<AsyncResult<Boolean>>() // Voice call
    val presenceState = MutableLiveData<AsyncResult<Boolean>>() // Presence
    /**
     * Set to the peer only after startAudioCall succeeds, right after callState turns COMPLETED.
     */
    val peerSelection = MutableLiveData<User2>() // For voice call
    val loadState = MutableLiveData<AsyncResult<Boolean>>()

    /**
     * Suspends until getGroupBinders calls back; an error resumes with null, which
     * loadMembersAndManagers treats the same as having no binders.
     */
    private suspend fun loadUserBindersSuspend(): List<UserBinder>? {
        return suspendCancellableCoroutine { cont ->
            BizGroupInteractorImpl().getGroupBinders(_team, object : Callback<List<UserBinder>> {
                override fun onError3(errorCode: Int, message: String?) {
                    cont.resume(null)
                }

                override fun onSuccess(result: List<UserBinder>?) {
                    cont.resume(result as MutableList<UserBinder>)
                }
            })
        }
    }


    /**
     * Resumes with null on error; both load methods read that as no members, and it also skips the
     * presence query. The trailing false is passed to retrieveClientGroupMembers as is.
     */
    private suspend fun loadMembersSuspend(): List<BizGroupMember>? {
        return suspendCancellableCoroutine { cont ->
            interactor.retrieveClientGroupMembers(_team, object : Callback<List<BizGroupMember>> {
                override fun onError3(errorCode: Int, errorMsg: String?) {
                    cont.resume(null)
                }

                override fun onSuccess(retrievedMembers: List<BizGroupMember>?) {
                    cont.resume(retrievedMembers)
                }
            }, false)
        }
    }

    /**
     * Sends all ids in one assignToClientGroup request and maps the callback to true on success
     * and false on error; the error code and message do not reach the caller.
     */
    private suspend fun addMembersSuspend(userIds: List<String>): Boolean {
        return suspendCancellableCoroutine { cont ->
            interactor.assignToClientGroup(userIds, _team!!, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    cont.resume(true)
                }

                override fun onError3(code: Int, message: String?) {
                    cont.resume(false)
                }

            })
        }
    }

    /**
     * Calls unAssignFromClientGroup for the contact and resumes true on success, false on error;
     * updateClientMembers calls it once for each removed id.
     */
    private suspend fun addMemberSuspend(contact: User2): Boolean {
        return suspendCancellableCoroutine { cont ->
            interactor.unAssignFromClientGroup(contact, _team!!, object : Callback<Void> {
                override fun onError3(code: Int, message: String?) {
                    cont.resume(false)
                }

                override fun onSuccess(result: Void?) {
                    cont.resume(true)
                }
            })
        }
    }

    /**
     * Clears all three lists, then keeps only the fetched members whose isBot is true, sorted with
     * memberComparator. managers and binders stay empty, so after this load canAddMembers passes
     * only for an org admin.
     */
    fun loadMembers(team: UserTeam) {
        _team = team
        members.clear()
        managers.clear()
        binders.clear()
        membersLoadState.value = AsyncResult(RequestState.REQUESTING)
        viewModelScope.launch {
            val mems = loadMembersSuspend()
            mems?.forEach { mem ->
                if (mem.isBot)
                    members.add(mem)
            }
            members.sortWith(memberComparator)
            // Presence is queried for the filtered, sorted list, and only when the fetch returned
            // a list, even an empty one.
            mems?.let { queryPresence(members) }
            loadState.value = AsyncResult(RequestState.COMPLETED)
        }
    }

    /**
     * Diffs by userId. Example: members a and b with newMembers b and c give addIds {c} and
     * removeIds {a}; c is assigned in one request, then a is unassigned. Duplicate ids collapse in
     * the sets.
     */
    fun updateClientMembers(newMembers: List<User2>) {
        removeMemberState.value = AsyncResult(RequestState.REQUESTING)

        val newIds = newMembers.map { it.userId }
        val oldIds = members.map { it.userId }

        val addIds = newIds.toSet() - oldIds.toSet()
        val removeIds = oldIds.toSet() - newIds.toSet()

        viewModelScope.launch {
            // Additions run first; if they fail, the coroutine ends with FAILED and no removal is
            // attempted.
            if (addIds.isNotEmpty()) {
                if (addMembersSuspend(addIds.toList()).not()) {
                    removeMemberState.value = AsyncResult(RequestState.FAILED)
                    return@launch
                }
            }

            if (removeIds.isNotEmpty()) {
                // Removals run one at a time in set order. An id not found in members is skipped,
                // and the first failure ends the loop with FAILED, so removals made before it stay
                // in effect.
                for (id in removeIds) {
                    val member = members.firstOrNull { m -> m.userId == id } ?: continue
                    if (addMemberSuspend(member).not()) {
                        removeMemberState.value = AsyncResult(RequestState.FAILED)
                        return@launch
                    }
                }
            }

            // Reached only when every requested step succeeded, including when both sets are empty
            // and no request is sent.
            removeMemberState.value = AsyncResult(RequestState.COMPLETED)
        }
    }

    /**
     * True only when the org enables calls and the user has no social flag; both must hold.
     */
    fun canCallUser(user: User2): Boolean {
        if (CoreManager.getInstance().orgManager.isCallEnabled && !user.hasSocial()) {
            return true
        }
        return false
    }

    /**
     * chatActionListener takes precedence. userBinderListener is tried only when it is null.
     * Returns whether either listener was notified. The cast throws if the delegate is not
     * MEPClientDelegate.
     */
    fun notifyCallButtonClicked(userObject: User2): Boolean {
        var isCallback = false
        var chatCallback = (MepClient.getClientDelegate() as MEPClientDelegate).chatActionListener
        if (chatCallback != null) {
            Log.i(TAG, "Click call button: notify callback")
            chatCallback.onUserRemoved(null, UserContactAdapter(userObject))
            isCallback = true
        } else {
            val userBinderCallback = (MepClient.getClientDelegate() as MEPClientDelegate).userBinderListener
            if (userBinderCallback != null) {
                Log.i(TAG, "notifyCallButtonClicked: didTapMeetNow")
                userBinderCallback.onUserAdded(null, UserContactAdapter(userObject))
                isCallback = true
            }
        }
        return isCallback
    }



    /**
     * A single unassign without a coroutine; its progress is reported on addMemberState.
     */
    fun removeMember(member: User2) {
        addMemberState.value = AsyncResult(RequestState.REQUESTING)
        interactor.unAssignFromClientGroup(member, _team!!, object : Callback<Void> {
            override fun onSuccess(result: Void?) {
                addMemberState.value = AsyncResult(RequestState.COMPLETED)
            }

            override fun onError3(code: Int, message: String?) {
                addMemberState.value = AsyncResult(RequestState.FAILED)
            }
        })
    }

    /**
     * Success only sets presenceState to COMPLETED; an error is logged and leaves presenceState
     * unchanged, so observers never see FAILED from this call.
     */
    fun queryPresence(members: List<User2>) {
        CoreManager.getInstance().teamManager.fetchPresence(members, object: Callback<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "queryPresenceStatus onCompleted.")
                presenceState.value = AsyncResult(RequestState.COMPLETED)
            }

            override fun onError3(code: Int, message: String) {
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", code, message)
            }
        })
    }

    /**
     * Returns false when the user is disabled, when the current user is a bot, or when all four of
     * these hold: the current user is internal, the target is a bot, the group disables
     * collaborator conversations, and syncManager has no relation for the target. Example: the
     * same internal viewer and bot target in such a group, but with a relation present, gives
     * true.
     */
    fun canShowCallButton(user: User2): Boolean {
        val groupObject = CoreManager.getInstance().orgManager.currentGroup
        val binder = CoreManager.getInstance().syncManager.getMember(user.userId)
        if ((MyProfileInteractorImpl.getInstance().currentUser.isInternal && user.isBot && groupObject.isCreateCollaboratorConversationDisabled && binder == null)
            || user.isDisabled || MyProfileInteractorImpl.getInstance().currentUser.isBot) {
            return false
        }
        return true
    }

    /**
     * Checks run in order: local isDisabled, then the group-level client group switch, then org
     * admin or a listed manager. A non-admin can pass only after loadMembersAndManagers has filled
     * managers.
     */
    fun canAddMembers(): Boolean {
        if (isDisabled) {
            return false
        }

        if (!CoreManager.getInstance().orgManager.currentGroup.isClientGroupEnabled) {
            return false
        }

        if (!MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin
            && !managers.map { it.userId }.contains(
                MyProfileInteractorImpl.getInstance().currentUser.userId
            )
        ) {
            return false
        }

        return true
    }


    /**
     * Splits the fetched members by isBot, true into members and false into managers, and sorts
     * both. It then fetches binders in the same coroutine, so they are requested only after the
     * member fetch returns.
     */
    fun loadMembersAndManagers(team: UserTeam) {
        _team = team
        members.clear()
        managers.clear()
        binders.clear()
        membersLoadState.value = AsyncResult(RequestState.REQUESTING)
        viewModelScope.launch {
            val mems = loadMembersSuspend()
            mems?.forEach { mem ->
                if (mem.isBot)
                    members.add(mem)
                else
                    managers.add(mem)
            }
            members.sortWith(memberComparator)
            managers.sortWith(memberComparator)
            val bs = loadUserBindersSuspend()
            // A null binder result leaves binders empty; otherwise the binders are stored sorted
            // by userBinderComparator.
            bs?.let { binders.addAll(it.sortedWith(userBinderComparator)) }
            // Presence here covers every fetched member, managers included, not only the filtered
            // members list.
            mems?.let { queryPresence(mems) }

            // Both states are set to COMPLETED even when a fetch failed, because failures arrive
            // as null rather than as errors.
            membersLoadState.value = AsyncResult(RequestState.COMPLETED)
            loadState.value = AsyncResult(RequestState.COMPLETED)
        }
    }

    /**
     * True when loadFirstBinder finds a binder. On a null binder or an error, true only if a
     * client group exists and the contact has no social flag. The empty lambdas are the
     * onCancellation handlers passed to resume.
     */
    suspend fun isCallable(contact: User2): Boolean {
        return suspendCancellableCoroutine { cont ->
            CoreManager.getInstance().sessionManager.loadFirstBinder(
                contact.userId,
                ConversationManager.getPermissionLevel(contact),
                object : Callback<UserBinder> {
                    override fun onSuccess(binder: UserBinder?) {
                        cont.resume(
                            (binder != null || ClientInternal.hasClientGroup() && !contact.hasSocial())
                        ) {

                        }
                    }

                    override fun onError3(errorCode: Int, message: String?) {
                        cont.resume((ClientInternal.hasClientGroup() && !contact.hasSocial())) {

                        }
                    }

                })
        }
    }

    /**
     * PrivateChatCreator reports a binder id, which is opened with openChat before chatState turns
     * COMPLETED; an error sets FAILED.
     */
    fun startChat(userObject: User2) {
        Log.d(TAG, "startChat: ")
        chatState.value = AsyncResult(RequestState.REQUESTING)
        val chatCreator = PrivateChatCreator(object : ResultCallback<String> {
            override fun onSuccess(binderId: String?) {
                MepClient.openChat(binderId!!, 0, null)
                chatState.value = AsyncResult(RequestState.COMPLETED)
            }

            override fun onError(code: Int, errMsg: String) {
                chatState.value = AsyncResult(RequestState.FAILED)
            }


        })

        // When the current user and the peer differ in being internal, chat through their relation if one exists.
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        var relationBinder: UserRelation? = null
        if (currentUser.isInternal != userObject.isInternal) {
            relationBinder =
                CoreManager.getInstance().syncManager.getMember(userObject.userId)
        }
        if (relationBinder != null) {
            chatCreator.execute(relationBinder)
        } else {
            chatCreator.execute(userObject)
        }
    }

    /**
     * Builds invite options, then starts the audio call from runnable once the relation lookup
     * finishes. runnable reads canRecordMeet when it runs, and options.binder is set only when
     * loadFirstBinder succeeds.
     */
    fun startCall(peer: User2, topic: String) {
        callState.value = AsyncResult(RequestState.REQUESTING)
        val options = MemberInviter.InviteOptions()
        val runnable =
            Runnable {
                options.canEdit = CoreManager.getInstance().binderManager.canRecordMeet()
                options.silent = false
                LiveMeetManager.getInstance()
                    .startAudioCall(topic, UserContactAdapter(peer), options, object : ResultCallback<Call> {
                        override fun onSuccess(call: Call?) {
                            CallManager2.getInstance().setCall(call)
                            callState.value = AsyncResult(RequestState.COMPLETED)
                            peerSelection.value = peer
                        }

                        override fun onError(errorCode: Int, errorMsg: String) {
                            callState.value = AsyncResult(RequestState.FAILED)
                        }
                    })
            }
        val relationCallback = object : Callback<UserBinder> {
            override fun onSuccess(binder: UserBinder?) {
                options.binder = binder
                runnable.run()
            }

            override fun onError3(errorCode: Int, message: String?) {
                Log.e(TAG, "queryMyRelationConversation: errorCode=$errorCode, message=$message")
                // should not to return here, and need start audio call
                runnable.run()
            }
        }
        val conversation = CoreManager.getInstance().sessionManager
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        // When isInternal differs, loadFirstBinder is called with 7 only if syncManager knows a
        // relation; without one, the call starts with no binder. When isInternal matches, 1 is
        // passed.
        if (currentUser.isInternal != peer.isInternal) {
            // check the relation first
            val binder = CoreManager.getInstance().syncManager.getMember(peer.userId)
            if (binder != null) {
                conversation.loadFirstBinder(
                    peer.userId, 7,
                    relationCallback
                )
            } else {
                runnable.run()
            }
        } else {
            conversation.loadFirstBinder(
                peer.userId, 1,
                relationCallback
            )
        }
    }

    /**
     * Puts the current user first, then orders by display name, ignoring case. Two entries that
     * are both isMyself fall through to the name comparison. Example: "bob" against "Alice"
     * compares as greater, so Alice sorts first.
     */
    val memberComparator = Comparator<BizGroupMember> { o1, o2 ->
        if (o1.isMyself && !o2.isMyself) {
            return@Comparator -1
        }
        if (!o1.isMyself && o2.isMyself) {
            return@Comparator 1
        }
        val name1 = ActorNames.getDisplayNameOfEntity(o1)
        val name2 = ActorNames.getDisplayNameOfEntity(o2)
        name1.compareTo(name2, ignoreCase = true)

    }

    /**
     * Ranks binders in four tiers: conversations, relations with a nonzero socialType, relations
     * with socialType 0, then everything else. Within each tier a newer lastFeedTimestamp comes
     * first, because o2 is compared against o1. Example: conversations stamped 200 and 100 give
     * compareValues(100, 200) < 0, so 200 sorts first.
     */
    private val userBinderComparator = Comparator<UserBinder> { o1, o2 ->
        if (o1.isConversation && o2.isConversation)
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)

        if (o1.isConversation)
            return@Comparator -1

        if (o2.isConversation)
            return@Comparator 1

        if ((o1.isRelation && o1.socialType != 0) &&
            (o2.isRelation && o2.socialType != 0)
        ) {
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        }

        if (o1.isRelation && o1.socialType != 0) {
            return@Comparator -1
        }

        if (o2.isRelation && o2.socialType != 0) {
            return@Comparator 1
        }

        if (o1.isRelation && o1.socialType == 0 && o2.isRelation && o2.socialType == 0)
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)

        if (o1.isRelation && o1.socialType == 0)
            return@Comparator -1

        if (o2.isRelation && o2.socialType == 0)
            return@Comparator 1

        return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
    }

    companion object {
        private const val TAG = "ClientGroupProfileViewModel"
    }
}
