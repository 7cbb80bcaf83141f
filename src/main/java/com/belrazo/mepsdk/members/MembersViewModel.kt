/*
 * Backs a members screen for one binder: it loads the binder by id, listens to binder, workflow,
 * action and presence events, and republishes member lists, role counts, presence summaries and
 * operation results through LiveData. Construction registers memberCallback and loads the account,
 * and onOfflineChanged then wires item listeners, team subscription, the action observer and the
 * workflow subscription. These event paths end in reloadWorkflowState or reloadMembers, and the
 * workflow sets must be rebuilt before members can be split into assignees and viewers. Public
 * operations move a status LiveData to 100, then to a result code, usually then back to 0, and
 * onCleared undoes the registrations.
 */
package com.belrazo.mepsdk.members

import account2.AccountManager
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.resources.MepClient
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.ShareToken
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.PresenceInteractor
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.mepsdk.model.ChatImpl
import com.belrazo.mepsdk.chat2.ChatWrapper
import com.belrazo.mepsdk.util2.ActionsHandler
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUpdateObserver
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.FieldState
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log
import app.feed.CoreManager
import app.feed.PresenceManager
import app.livechat.MEPClientDelegate
import java.util.Locale

/**
 * Holds state for the single BinderEntity built from binderId, which stays fixed for the model's
 * lifetime.
 */
@SuppressWarnings("TooManyFunctions")
internal class MembersViewModel(
    binderId: String,
) : ViewModel() {
    /**
     * Replaced as a whole by the UserListPresenter listener, and starts as an empty list rather
     * than null.
     */
    val membersData = MutableLiveData<List<User2>>(emptyList())

    // Status codes: 0 idle, 100 in progress, 200 done, 300 and above failures
    val shareLinkStatus = MutableLiveData(0)
    /**
     * Unlike the other status fields, updateUser leaves this at 200 or 300 and never resets it to
     * 0.
     */
    val userUpdateStatus = MutableLiveData(0)
    val userRoleStatus = MutableLiveData(0)
    val inviteStatus = MutableLiveData(0)
    val roleRenameStatus = MutableLiveData(0)
    val roleDeleteStatus = MutableLiveData(0)
    /**
     * Holds 100 when the active share token is member-only and 0 otherwise, matching the
     * shareLinkType value that updateShareLinkType treats as member-only.
     */
    val shareLinkEnabled = MutableLiveData(0)

    /**
     * Holds the cached binder items from the last reloadMembers and is cleared and refilled on
     * each reload.
     */
    val members: MutableList<User2> = ArrayList()
    /**
     * Holds the cached items plus whatever subscribeTeams had added when it returned, and is
     * rebuilt on each reload.
     */
    val allMembers: MutableList<User2> = ArrayList()
    /**
     * Set only from the fetchPresence callback, whether it succeeds or fails; applyPresences does
     * nothing while this is still null.
     */
    val presenceSummary = MutableLiveData<MembersData>()
    /**
     * Rebuilt from BinderActionUtil.getBinderUserMap on every reloadWorkflowState.
     */
    val presenceMap = mutableMapOf<String, FieldState>()
    val unassignedRoleCounts =
        MutableLiveData<List<RoleItemData>>()
    /**
     * Only ever set to true, and only when applyPresences changed at least one member's rank.
     */
    val presenceChanged = MutableLiveData<Boolean>()
    val actionCompleted = MutableLiveData<Boolean>()
    /**
     * Only ever set to true, on onConnected or when the current user is among updated items.
     */
    val hasUnassignedMembers = MutableLiveData<Boolean>()
    val binder = BinderEntity(binderId)

    /**
     * Taken from binder.lastWorkflow once at construction; only workflowListener.onError replaces
     * it, and only while it is still null.
     */
    private var workflow: Workflow? = binder.lastWorkflow
    /**
     * Holds the user ids of the workflow's non-team steps; reloadMembers and the user-type filter
     * rely on it being current.
     */
    private val memberUserIds = mutableSetOf<String>()
    /**
     * Holds the team ids of the workflow's team steps, used to class team members as assignees.
     */
    private val memberTeamIds = mutableSetOf<String>()

    private val binderInteractor = BinderInteractor2()
    private val roleInteractor = BinderWorkflowInteractor()
    private val teamInteractor = BizGroupInteractorImpl()
    /**
     * Registered in onOfflineChanged only for admins, unregistered in onCleared; its listener
     * overwrites membersData.
     */
    private val memberInteractor =
        UserListPresenter(
            binderInteractor,
            object : MembersUpdateListener {
                override fun onMembersUpdated(users: List<BoardUser>) {
                    membersData.value = users
                }
            },
        )
    /**
     * Replaced on each onOfflineChanged after the previous instance is stopped, so repeated events
     * leave at most one observer listening.
     */
    private var delegate: BinderUpdateObserver? = null
    private val presenceManager = CoreManager.getInstance().getTeamManager()

    /**
     * Evaluated on first read and then cached, so if the self board user is missing at that moment
     * the flag stays false for the model's life.
     */
    private val adminFlag: Boolean by lazy {
        binder.getSelfBoardUser().let {
            it != null && it.isInternal
        }
    }

    /**
     * Any add, removal or change in binder items triggers a full reloadMembers, whatever the items
     * are.
     */
    private val memberChangeListener =
        object : BinderInteractor.ItemListener {
            override fun onItemsAdded(items: MutableList<BoardUser>) {
                reloadMembers()
            }

            override fun onItemsRemoved(items: MutableList<BoardUser>) {
                reloadMembers()
            }

            override fun onItemsChanged(items: MutableList<BoardUser>) {
                reloadMembers()
            }
        }

    /**
     * Any action update rebuilds the workflow sets and presence map before the members are
     * reloaded.
     */
    private val actionListener =
        object : ActionsHandler() {
            override fun updateActions(actions: List<EntityBase>) {
                reloadWorkflowState()
            }
        }

    /**
     * Set as the load listener in onOfflineChanged; a successful load refreshes the
     * workflow-derived state.
     */
    private val workflowListener =
        object : BinderInteractor.LoadListener {
            override fun onSuccess() {
                reloadWorkflowState()
            }

            override fun onLoading() {
            }

            // On error, adopts the binder's latest workflow only if none is held yet, then
            // initialises the role interactor with it before reloading.
            override fun onError() {
                val next = binder.lastWorkflow
                if (workflow == null && next != null) {
                    workflow = next
                    roleInteractor.init(next)
                    reloadWorkflowState()
                }
            }
        }

    private val memberCallback =
        object : BinderInteractor.EmptyBinderListener() {
            override fun onItemsLoaded(members: List<BoardUser>) {
                reloadMembers()
            }

            // Marks actionCompleted and refreshes share-link state for group binders before
            // rebuilding workflow state.
            override fun onBinderOpened() {
                if (isGroupBinder) {
                    updateShareLinkEnabled()
                }
                actionCompleted.value = true
                reloadWorkflowState()
            }

            override fun onSyncStarted() {
                if (isGroupBinder) {
                    updateShareLinkEnabled()
                }
                reloadWorkflowState()
            }

            // Does most of the wiring: pending items load for everyone, admin-only listeners are
            // added, the action observer is restarted, and workflows are subscribed before the
            // role interactor is initialised.
            override fun onOfflineChanged(offline: Boolean) {
                binderInteractor.loadPendingItems(null)
                // Item listening, team subscription and presenter registration happen only for
                // internal users, as read by adminFlag.
                if (adminFlag) {
                    binderInteractor.addItemListener(memberChangeListener)
                    binderInteractor.subscribeTeams(null)
                    memberInteractor.register()
                }
                if (isGroupBinder) {
                    updateShareLinkEnabled()
                }
                // Listening runs while this screen is alive and is stopped in onCleared.
                delegate?.stopListening()
                delegate = BinderUpdateObserver(binder, actionListener)
                delegate?.startListening()

                binderInteractor.setLoadListener(workflowListener)
                binderInteractor.subscribeWorkflows()
                // Initialises roles with the workflow held now; a workflow that turns up later is
                // handled by workflowListener.onError.
                workflow?.let { roleInteractor.init(it) }
                reloadWorkflowState()
            }

            override fun onItemsUpdated(members: List<BoardUser>) {
                // When the current user is among the updated items, only hasUnassignedMembers is
                // flagged and no reload runs.
                val isSelfIncluded = members.any { if (it.isMyself2()) true else false }
                if (isSelfIncluded) {
                    hasUnassignedMembers.value = true
                } else {
                    reloadMembers()
                }
            }

            override fun onConnected() {
                hasUnassignedMembers.value = true
            }

            override fun onItemsDeleted(members: List<BoardUser>) {
                reloadMembers()
            }
        }

    /**
     * Drops the renewed link string and reports success with null, passing errors through
     * unchanged.
     */
    private class ShareLinkCallback(
        private val callback: Callback<Void>,
    ) : Callback<String> {
        override fun onSuccess(link: String?) {
            callback.onSuccess(null)
        }

        override fun onError3(
            errorCode: Int,
            errorMsg: String?,
        ) {
            callback.onError3(errorCode, errorMsg)
        }
    }

    /**
     * Turns a created view token into a binder link and renews the workspace id with it, and
     * finishes through shareLinkCallback.
     */
    private class ViewTokenCallback(
        private val callback: Callback<Void>,
        private val viewModel: MembersViewModel,
        private val shareLinkCallback: ShareLinkCallback,
    ) : Callback<ShareToken> {
        override fun onSuccess(viewToken: ShareToken?) {
            if (viewToken == null) {
                // A null token from creation is reported as error 404 with a message instead of
                // success.
                callback.onError3(404, "empty view token created")
            } else {
                val shareLink = viewModel.buildBinderLink(viewToken.token)
                viewModel.binderInteractor.renewWorkspaceId(shareLink, shareLinkCallback)
            }
        }

        override fun onError3(
            errorCode: Int,
            errorMsg: String?,
        ) {
            callback.onError3(errorCode, errorMsg)
        }
    }

    /**
     * Appends loaded members to the shared list it was given and ignores errors, leaving the list
     * as it was.
     */
    private class MemberListCallback(
        private val users: MutableList<User2>,
    ) : Callback<List<BoardUser>> {
        override fun onSuccess(response: List<BoardUser>) {
            users.addAll(response)
        }

        override fun onError3(
            errorCode: Int,
            errorMsg: String?,
        ) {
        }
    }

    /**
     * Finishes a group-user check by assigning each given role to the returned user id, then
     * reports the outcome on userRoleStatus.
     */
    private class RoleAssignCallback(
        private val roles: List<WorkflowRole>,
        private val viewModel: MembersViewModel,
        private val isSelf: Boolean,
    ) : Callback<String> {
        override fun onSuccess(userId: String) {
            if (roles.isNotEmpty()) {
                // Maps every role name to the same user id, for example roles A and B with id u1
                // give {A=u1, B=u1}, and a repeated name keeps its last entry.
                val map =
                    roles.associate { role ->
                        role.roleName to userId
                    }
                // Passes no callback, so the 200 below is set without waiting for the assignment
                // result.
                viewModel.roleInteractor.assignRoles(map.toMutableMap(), mutableMapOf(), null)
            }
            // setValue delivers to active observers right away, so they see 200 before the reset
            // to 0, while inactive observers only get the final 0.
            viewModel.userRoleStatus.value = 200
            viewModel.userRoleStatus.value = 0
        }

        override fun onError3(
            errorCode: Int,
            errorMsg: String?,
        ) {
            // This one code is split by isSelf into 311 for the current user and 310 for others,
            // and every other code becomes 300.
            if (errorCode == 2407241) {
                if (isSelf) {
                    viewModel.userRoleStatus.value = 311
                } else {
                    viewModel.userRoleStatus.value = 310
                }
            } else {
                viewModel.userRoleStatus.value = 300
            }
            viewModel.userRoleStatus.value = 0
        }
    }

    private val presenceListener =
        PresenceManager.BatchStatusListener { presences ->
            applyPresences(presences)
        }

    /**
     * Registration and loading start here, and the rest of the wiring follows from the
     * memberCallback events.
     */
    init {
        binderInteractor.addBinderListener(memberCallback)
        binderInteractor.loadAccount(binderId, null)

        presenceManager.addBatchStatusListener(presenceListener)
    }

    /**
     * Succeeds at once when the binder already has a workspace id, ignoring memberOnly. Otherwise
     * it reuses the active share token or creates one with memberOnly, and renews the workspace id
     * in both cases.
     */
    private fun ensureShareLink(
        memberOnly: Boolean,
        callback: Callback<Void>,
    ) {
        if (!TextUtils.isEmpty(binder.workspaceId)) {
            callback.onSuccess(null)
            return
        }

        // Request server to create token
        val shareLinkCallback = ShareLinkCallback(callback)
        val viewTokenCb = ViewTokenCallback(callback, this, shareLinkCallback)

        // Reusing an existing token skips creation, so memberOnly only affects newly created
        // tokens.
        val viewToken = getActiveViewToken()
        if (viewToken == null) {
            binderInteractor.createViewToken2(true, memberOnly, viewTokenCb)
        } else {
            val tokenStr = viewToken.token
            val shareLink = buildBinderLink(tokenStr)
            binderInteractor.renewWorkspaceId(shareLink, shareLinkCallback)
        }
    }

    /**
     * Returns the extra users shown beside the cached members, chosen by binder type.
     */
    private fun filterVisibleUsers(): List<User2> {
        // Starts from the binder's visible (removed but shown) users. In group conversations, bot
        // entries of the binder's users that are not already present are added, as
        // BinderMembersPresenter does.
        val filteredVisibleUsers =
            binder.visibleUsers.toMutableList().also {
                if (BinderUtil.isGroupConversation(binder)) {
                    binder.users.forEach { user ->
                        if (user.isBot && it.contains(user).not()) {
                            it.add(user)
                        }
                    }
                }
            }

        // Branches are checked in order, so a binder that is both a relation and a conversation is
        // filtered by the relation rule.
        return when {
            binder.isRelation -> filteredVisibleUsers.filter { it.isLimitedAccess || it.isBot }
            binder.isConversation -> {
                filteredVisibleUsers.filter {
                    // Keeps limited-access users plus the counterpart member, which is looked up
                    // again for each element.
                    it.isLimitedAccess || it == BinderUtil.getCounterpartMember(binder)
                }
            }
            binder.isInbox -> {
                filteredVisibleUsers.filter {
                    it.isLimitedAccess || (adminFlag && it.isBot)
                }
            }
            binder.isTypeUser -> {
                filteredVisibleUsers.filter {
                    // Reads memberUserIds, so it depends on reloadWorkflowState having filled it
                    // for the current workflow.
                    it.isLimitedAccess || memberUserIds.contains(it.userId)
                }
            }
            else -> {
                filteredVisibleUsers.filter { it.isLimitedAccess }
            }
        }
    }

    /**
     * Clears and refills the step-derived sets and the presence map before reloadMembers, which
     * reads them, then publishes role counts.
     */
    private fun reloadWorkflowState() {
        memberUserIds.clear()
        memberTeamIds.clear()
        // Team-type steps contribute their team id and all other steps their user id; with no
        // workflow both sets stay empty.
        workflow?.allSteps?.forEach { if (it.isBoardMemberType) memberTeamIds.add(it.teamId) else memberUserIds.add(it.userId) }
        presenceMap.clear()
        presenceMap.putAll(BinderActionUtil.getBinderUserMap(binder))
        reloadMembers()
        updateUnassignedRoles()
    }

    /**
     * Recomputed from the current view tokens each time and not from any cached value.
     */
    private fun updateShareLinkEnabled() {
        shareLinkEnabled.value =
            if (getActiveViewToken()?.isMemberOnly == true) {
                100
            } else {
                0
            }
    }

    /**
     * Returns without publishing when there is no workflow, so the previous role list stays as it
     * was.
     */
    private fun updateUnassignedRoles() {
        val roles = workflow ?: return
        val roleMap = WorkflowUtil.getRoleUsageCounts(roles)
        // Sorts case-insensitively by label using the root locale; for example, labels beta and
        // Alpha come out as Alpha, beta.
        val unassignedRoles = roleMap.map { RoleItemData(it.key, it.value) }.sortedBy { it.role.roleLabel.lowercase(Locale.ROOT) }

        Log.d(TAG, "updateUnassignedRoles, $unassignedRoles")
        unassignedRoleCounts.value = unassignedRoles
    }

    /**
     * Returns the share token with the smallest sequence, or null when no share token exists.
     */
    private fun getActiveViewToken() = binderInteractor.retrieveViewTokens2().filter { it.isShareToken }.minByOrNull { it.sequence }

    /**
     * The host is the account's email value, and the token is appended as given.
     */
    private fun buildBinderLink(token: String) = "https://${AccountManager.getInstance().email}/applink/binder?action=view&t=$token"

    /**
     * Splits members into assignees and viewers and publishes a summary after a presence fetch,
     * reading sets that reloadWorkflowState fills.
     */
    private fun reloadMembers() {
        val members: List<User2> = binderInteractor.getCachedItems()

        val otherMembers = ArrayList<User2>()
        // otherMembers is read right after subscribeTeams returns, so it only holds what the
        // callback added before returning. Errors leave it unchanged.
        binderInteractor.subscribeTeams(MemberListCallback(otherMembers))
        this.members.clear()
        this.members.addAll(members)

        allMembers.clear()
        allMembers.addAll(members)
        allMembers.addAll(otherMembers)

        val visibleUsers = filterVisibleUsers()
        val assignees = ArrayList<User2>()
        val viewers = ArrayList<User2>()

        // There is no de-duplication, so a user found in both the cached items and the visible
        // users is placed once per occurrence.
        members.plus(visibleUsers).forEach {
            // Guests become viewers only in non-private binders and are dropped otherwise.
            // Non-team users whose id is a step user are assignees, other non-team users are
            // viewers, and team-derived board users are skipped here.
            if (it.isGuest) {
                if (!binder.isPrivate) viewers.add(it)
            } else if (memberUserIds.contains(it.userId) && (it as? BoardUser)?.isFromTeam != true) {
                assignees.add(it)
            } else if ((it as? BoardUser)?.isFromTeam != true) {
                viewers.add(it)
            }
        }

        // Team members go to assignees when their team id belongs to a workflow step and to
        // viewers otherwise.
        otherMembers.forEach {
            if (memberTeamIds.contains(it.teamId)) {
                assignees.add(it)
            } else {
                viewers.add(it)
            }
        }

        // The counts are taken from the full lists, next to the lists passed through limitUsers.
        val membersSummary =
            MembersData(
                assignees.limitUsers(),
                assignees.size,
                viewers.limitUsers(),
                viewers.size,
            )

        // Only the cached members are passed for presence, and the summary is published on failure
        // as well, so the screen still updates.
        presenceManager.fetchPresence(
            members,
            object : Callback<Void> {
                override fun onSuccess(resp: Void?) {
                    Log.d(
                        TAG,
                        "query presence status successfully.",
                    )
                    presenceSummary.value = membersSummary
                }

                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    Log.d(
                        TAG,
                        "query presence status failed, code={}, msg={}",
                        errorCode,
                        errorMsg,
                    )
                    presenceSummary.value = membersSummary
                }
            },
        )
    }

    /**
     * Moves userRoleStatus to 100 and lets RoleAssignCallback report the final code and assign
     * roles after the group-user check.
     */
    fun updateMemberRoles(
        user: BoardUser,
        assign: Boolean = true,
        assignedRoles: List<WorkflowRole> = emptyList(),
        isSelf: Boolean = false,
    ) {
        userRoleStatus.value = 100
        val callback = RoleAssignCallback(assignedRoles, this, isSelf)
        memberInteractor.checkGroupUser(user, assign, callback)
    }

    @SuppressWarnings("NestedBlockDepth", "LoopWithTooManyJumpStatements")
    private fun applyPresences(updates: Collection<PresenceInteractor.PresenceData>) {
        val oldSummary = presenceSummary.value ?: return
        val users = (oldSummary.assigneeUsers + oldSummary.viewerUsers).associateBy { it.userId }
        var changed = false
        for (item in updates) {
            val contact = users[item.userId] ?: continue
            contact.setRank(item.status)
            changed = true
        }
        if (changed) {
            presenceChanged.value = true
        }
    }

    /**
     * Invites the users and teams named by the map values, then assigns the roles with both maps,
     * reporting the result on inviteStatus.
     */
    fun inviteToRoles(
        roleName2UserIds: Map<String, String>,
        roleName2TeamIds: Map<String, String>,
    ) {
        val invitees = InviteesVO()
        // Only the values are sent, so an id mapped from several roles appears that many times.
        invitees.userIds = roleName2UserIds.values.toList()
        invitees.teamIds = roleName2TeamIds.values.toList()

        val assignRoleRequestCallback =
            object : Callback<Void?> {
                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    inviteStatus.value = toErrorCode(errorCode)
                    inviteStatus.value = 0
                }

                override fun onSuccess(response: Void?) {
                    inviteStatus.value = 200
                    inviteStatus.value = 0
                }
            }

        val inviteRequestCallback =
            object : Callback<Void> {
                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    when (errorCode) {
                        // A 409 from the invite goes on to role assignment just as success does,
                        // and other codes are mapped through toErrorCode.
                        409 -> roleInteractor.assignRoles(roleName2UserIds.toMutableMap(), roleName2TeamIds.toMutableMap(), assignRoleRequestCallback)
                        else -> {
                            inviteStatus.value = toErrorCode(errorCode)
                            inviteStatus.value = 0
                        }
                    }
                }

                override fun onSuccess(response: Void?) {
                    roleInteractor.assignRoles(roleName2UserIds.toMutableMap(), roleName2TeamIds.toMutableMap(), assignRoleRequestCallback)
                }
            }
        inviteStatus.value = 100
        sendInvites(invitees, inviteRequestCallback)
    }

    /**
     * Hands the member to setMemberAsOwner with the caller's callback and sets no status field.
     */
    fun updateMember(
        member: BoardUser,
        callback: Callback<Void>,
    ) {
        binderInteractor.setMemberAsOwner(member, callback)
    }

    /**
     * True only for internal users on binders that do not need review.
     */
    fun canManageMembers() = !BinderUtil.needsReview(binder) && adminFlag

    /**
     * Needs a self board user that is both limited-access and internal, and is false while the
     * binder needs review.
     */
    fun isCurrentUserAdmin(): Boolean {
        if (BinderUtil.needsReview(binder)) {
            return false
        }
        return binder.selfBoardUser?.let {
            it.isLimitedAccess && it.isInternal
        } ?: false
    }

    fun canShareBinder(): Boolean {
        // The client delegate must be a MEPClientDelegate, otherwise this cast throws. With no
        // content listener, sharing is allowed.
        val delegate = MepClient.getClientDelegate() as MEPClientDelegate
        val listener = delegate.addContentListener
        // The conditions short-circuit left to right, so the content listener is consulted only
        // when the other checks pass.
        return BinderUtil.needsReview(binder).not() &&
            CoreManager.getInstance().getBinderManager().isReady() &&
            adminFlag &&
            (listener == null || listener.shouldShowChat(ChatWrapper(ChatImpl(binder))))
    }

    /**
     * A type of 100 means member-only. After making sure a link exists, any share tokens of the
     * other type are switched, and if there are none it reports 200 directly.
     */
    fun updateShareLinkType(shareLinkType: Int) {
        val isMemberOnly = shareLinkType == 100
        shareLinkStatus.value = 100
        val callback =
            object : Callback<Void> {
                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    shareLinkStatus.value = 300
                    shareLinkStatus.value = 0
                }

                override fun onSuccess(response: Void?) {
                    shareLinkStatus.value = 200
                    shareLinkStatus.value = 0
                    updateShareLinkEnabled()
                }
            }

        ensureShareLink(
            isMemberOnly,
            object : Callback<Void> {
                override fun onSuccess(response: Void?) {
                    val viewTokens =
                        binderInteractor.retrieveViewTokens2().filter {
                            it.isShareToken && it.isMemberOnly != isMemberOnly
                        }.map { it.id }
                    if (viewTokens.isEmpty()) {
                        Log.d(TAG, "updateShareLinkType, No view_token with different type retrieved after creation!")
                        shareLinkStatus.value = 200
                        shareLinkStatus.value = 0
                        updateShareLinkEnabled()
                    } else {
                        binderInteractor.updateViewToken(viewTokens, isMemberOnly, callback)
                    }
                }

                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    shareLinkStatus.value = 300
                    shareLinkStatus.value = 0
                }
            },
        )
    }

    /**
     * Sets 100 before deactivating, then leaves 200 or 300 in place without a reset.
     */
    fun updateUser(user: BoardUser) {
        userUpdateStatus.value = 100
        memberInteractor.deactivateUser(
            user,
            object : Callback<Void> {
                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    userUpdateStatus.value = 300
                }

                override fun onSuccess(response: Void?) {
                    userUpdateStatus.value = 200
                }
            },
        )
    }

    /**
     * Each side is sent either as a user id or as a team id, never both. For example, a team
     * source with memberType 1 and a user target give (null, to.userId, from.teamId, null).
     */
    fun reassignMember(
        from: User2,
        to: User2,
        callback: Callback<Void>,
    ) {
        // Member type 1 marks a team entry, as BoardUser.isBoardMemberType reads it.
        val fromTeam = from.memberType == 1
        // A User2 that is not a User2 counts as a team when it has a non-empty team id.
        val toTeam =
            if (to is User2) {
                to.memberType == 1
            } else {
                to.teamId?.isNotEmpty() ?: false
            }

        binderInteractor.reassignActions(
            if (fromTeam) null else from.userId,
            if (toTeam) null else to.userId,
            if (fromTeam) from.teamId else null,
            if (toTeam) to.teamId else null,
            callback,
        )
    }

    /**
     * Read fresh from the current group on every access, so its value can change between calls.
     */
    val isGroupBinder: Boolean
        get() = CoreManager.getInstance().userManager.currentGroup.isWorkspaceLinkEnabled

    fun isFeatureEnabled() = MyProfileInteractorImpl.getInstance().settings.isFeatureEnabled

    /**
     * Removes the presence listener, resets roles only if a workflow was held, unregisters the
     * presenter and stops the action observer.
     */
    override fun onCleared() {
        super.onCleared()
        presenceManager.removeBatchStatusListener(presenceListener)
        if (workflow != null) {
            roleInteractor.reset()
        }
        memberInteractor.unregister()
        delegate?.stopListening()

        // Called last, after the other listeners are detached.
        binderInteractor.clearListeners()
    }

    /**
     * The callback may be null and is passed to the interactor as given.
     */
    fun removeMember(
        member: BoardUser,
        callback: Callback<Void>?,
    ) {
        binderInteractor.removeMember(member, callback)
    }

    /**
     * Loads the members of a single team through the group interactor, with no status field
     * involved.
     */
    fun loadTeamMembers(
        team: UserTeam,
        callback: Callback<List<BizGroupMember>>,
    ) {
        teamInteractor.getGroupMembers(team, callback)
    }

    /**
     * Deletes by role name and maps errors through toErrorCode before the reset to 0.
     */
    fun deleteRole(role: WorkflowRole) {
        roleDeleteStatus.value = 100
        roleInteractor.deleteRole(
            role.roleName,
            object : Callback<Void?> {
                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    roleDeleteStatus.value = toErrorCode(errorCode)
                    roleDeleteStatus.value = 0
                }

                override fun onSuccess(response: Void?) {
                    roleDeleteStatus.value = 200
                    roleDeleteStatus.value = 0
                }
            },
        )
    }

    /**
     * Renames by the current role name, with the same 100, result, 0 status sequence as deletion.
     */
    fun renameRole(
        role: WorkflowRole,
        newName: String,
    ) {
        roleRenameStatus.value = 100
        roleInteractor.updateRole(
            role.roleName,
            newName,
            object : Callback<Void?> {
                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    roleRenameStatus.value = toErrorCode(errorCode)
                    roleRenameStatus.value = 0
                }

                override fun onSuccess(response: Void?) {
                    roleRenameStatus.value = 200
                    roleRenameStatus.value = 0
                }
            },
        )
    }

    /**
     * Creates a link that is not member-only when one is needed. On success it builds a workspace
     * URL from the email host and workspace id, or returns null when the id is still empty.
     */
    fun getShareLink(callback: Callback<String>) {
        ensureShareLink(
            false,
            object : Callback<Void> {
                override fun onSuccess(response: Void?) {
                    val link = binder.workspaceId
                    callback.onSuccess(
                        if (link.isNullOrEmpty()) {
                            null
                        } else {
                            "https://${AccountManager.getInstance().email}/w?id=$link"
                        },
                    )
                }

                override fun onError3(
                    errorCode: Int,
                    errorMsg: String?,
                ) {
                    callback.onError3(errorCode, errorMsg)
                }
            },
        )
    }

    /**
     * Passes fixed values for the other resend arguments, so callers control only the invitees and
     * the callback.
     */
    fun sendInvites(
        invitees: InviteesVO,
        callback: Callback<Void>,
    ) {
        binderInteractor.resendInvite(invitees, 200, null, false, false, callback)
    }

    /**
     * Maps server codes to status values: 120 becomes 312, 3000 becomes 313 and anything else
     * becomes 300.
     */
    companion object ErrorCodeMapper {
        private val TAG = MembersViewModel::class.java.simpleName

        private fun toErrorCode(errorCode: Int) =
            when (errorCode) {
                120 -> {
                    312
                }
                3000 -> {
                    313
                }
                else -> {
                    300
                }
            }
    }
}
