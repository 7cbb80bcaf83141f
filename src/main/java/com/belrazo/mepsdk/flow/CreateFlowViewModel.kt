/*
 * Collects the choices for starting a conversation from a workflow and submits them as one create
 * request. The screen fills the mutable fields and selection maps, then reads role state through
 * the role queries and member details through uiState. createFlowConversation packs everything
 * into a CreateFlowData and hands it to the workflow library. Progress and results come back
 * through statusLive, conversationIdLive and errorLive. Coroutines run on the main dispatcher
 * under one job, which onCleared cancels.
 */
package com.belrazo.mepsdk.flow

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.util.BinderUtil
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.CreateFlowData
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl
import com.belrazo.binder.model.interactor.Variable
import com.belrazo.binder.model.interactor.WorkflowLibraryInteractorImpl
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.header.HeaderMembersData
import com.belrazo.mepsdk.helpers.InviteesConverter
import com.belrazo.mepsdk.members.sortMembersByName
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.FieldState
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Log tag shared by the debug and warning lines in createFlowConversation.
 */
private const val TAG = "CreateFlowViewModel"

open class CreateFlowViewModel : ViewModel() {

    val uiState: MutableLiveData<HeaderMembersData>

    val conversationIdLive: MutableLiveData<String>

    val errorLive: MutableLiveData<APIError>

    val statusLive: MutableLiveData<FlowCommitState>

    var binderId: String? = null

    var binder: UserBinder? = null

    var flowTitle: String = ""

    var flowNote: String = ""

    var durationDays: Long = 0

    var templateId: String = ""

    /**
     * Workspace invitees; loadHeaderMembersData shows them and createFlowConversation turns them
     * into guests; null counts as an empty list.
     */
    var selectedItems: List<ContactInfo<*>>? = null

    /**
     * Role assignments keyed by role label; requiresEmail and getVariablesForAutomationRoleEmail
     * match these keys against variable labels, and the insertion order of the LinkedHashMap is
     * kept.
     */
    val selectedMembers: MutableMap<String, ContactInfo<*>>

    /**
     * Latest team to members result from loadHeaderMembersData, replaced as a whole on each run.
     */
    private val teamMembers: MutableMap<UserTeam, List<BizGroupMember>>

    /**
     * Role field states keyed as "${role}", filled from the binder's user map the first time
     * isRoleSet runs.
     */
    private val roleStates: MutableMap<String, FieldState>

    /**
     * Each lazy value below is worked out once, on first read, from binder or binderId at that
     * moment, so those must be set first; later changes to them are not picked up.
     */
    val binderProperties: Map<String, String> by lazy {
        binder?.workflow?.roleLabels ?: emptyMap()
    }

    val title: String by lazy {
        binder?.workflow?.welcomeMessage ?: ""
    }

    /**
     * Prefers the binder's own name and falls back to the workflow name, then to an empty string.
     */
    val initTopic: String by lazy {
        val name: String? = BinderEntity(userBinderId).name
        if (name.isNullOrEmpty()) {
            binder?.workflow?.name ?: ""
        } else {
            name
        }
    }

    val description: String by lazy {
        BinderEntity(userBinderId).description ?: ""
    }

    /**
     * Returns 0 when UserCapUtil.alwaysAllowed() is false; otherwise converts archiveAfter from
     * milliseconds, e.g. 604800000 gives 7, and uses 90 when archiveAfter is zero or negative.
     */
    val retentionDays: Long by lazy {
        if (UserCapUtil.alwaysAllowed()) {
            val duration: Long = BinderEntity(userBinderId).archiveAfter
            if (duration <= 0) {
                90L
            } else {
                TimeUnit.MILLISECONDS.toDays(duration)
            }
        } else {
            0L
        }
    }

    val hasRetentionDays: Boolean by lazy {
        BinderEntity(userBinderId).archiveAfter > 0
    }

    val hasBinderName: Boolean by lazy {
        !binderId.isNullOrEmpty()
    }

    val binderObject: BinderEntity? by lazy {
        if (binderId.isNullOrEmpty()) null else BinderEntity(binderId)
    }

    private val binderName: String by lazy {
        if (!binderId.isNullOrEmpty()) BinderEntity(binderId).name else ""
    }

    private val binderDescription: String by lazy {
        if (!binderId.isNullOrEmpty()) BinderEntity(binderId).description else ""
    }

    private val job: CompletableJob
    private val scope: CoroutineScope

    /**
     * Empty when no binder is set, so BinderEntity lookups then use an empty id.
     */
    open val userBinderId: String
        get() = binder?.boardId ?: ""

    open fun getWorkflow() : Workflow? {
        return binder?.workflow
    }

    open fun shouldUseTemplate(): Boolean {
        return false
    }

    /**
     * A role needs an email when the flow mails it: an "AutomationRoleEmail" variable is labelled
     * with the role's name.
     */
    fun requiresEmail(roleName: String): Boolean {
        return getWorkflow()?.variables?.any {
            it.type == "AutomationRoleEmail" && it.label == roleName
        } == true
    }

    fun isRoleEditable(roleName: String): Boolean {
        return false
    }

    /**
     * The lookup key wraps the role name, so role "Approver" is read as "${Approver}"; it is true
     * only when a state exists for that key and that state reports isEmpty().
     */
    fun isRoleSet(roleName: String): Boolean {
        if (roleStates.isEmpty()) {
            roleStates.putAll(BinderActionUtil.getBinderUserMap(BinderEntity(userBinderId)))
        }
        val key: String = String.format("\${%s}", roleName)
        val state: FieldState? = roleStates[key]
        return state != null && state.isEmpty()
    }

    /**
     * Starts at 15 because isRoleEditable is false for every role; an unset role clears bits 4 and
     * 8, so 15 and not 12 gives 3 (an editable one would go from 5 to 1).
     */
    fun getRoleMask(roleName: String): Int {
        var mask = if (isRoleEditable(roleName)) {
            5
        } else {
            15
        }
        mask = if (isRoleSet(roleName)) {
            mask
        } else {
            mask and 0xc.inv()
        }
        return mask
    }

    /**
     * True when any active step of type 70 lists an assignee whose id equals roleName; it returns
     * false when there is no binder or workflow.
     */
    fun isUserInRoleTeam(roleName: String): Boolean {
        val steps = binder?.workflow?.activeSteps
        if (steps != null) {
            for (step in steps) {
                if (step.getType() == 70) {
                    val assignees: MutableList<String> = ArrayList()
                    for (assignee in step.getAssignees()) {
                        assignees.add(assignee.id)
                    }
                    if (assignees.contains(roleName)) {
                        // found
                        return true
                    }
                }
            }
        }
        // not found
        return false
    }

    init {
        statusLive = MutableLiveData<FlowCommitState>()
        uiState = MutableLiveData<HeaderMembersData>()
        conversationIdLive = MutableLiveData<String>()
        errorLive = MutableLiveData<APIError>()

        selectedMembers = LinkedHashMap()
        teamMembers = LinkedHashMap()
        roleStates = LinkedHashMap()

        job = Job()
        // Main dispatcher plus a shared job, so setValue calls inside launched blocks run on the
        // main thread and cancelling job stops every launched coroutine.
        scope = CoroutineScope(Dispatchers.Main + job)
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    val isFlowEnabled: Boolean
        get() = if (binder != null) binder!!.isDeleted else false

    /**
     * Compares counts only: two role labels and two selected members give false even when the
     * people differ.
     */
    fun getHasMemberChanges(): Boolean {
        return binderProperties.size != selectedMembers.size
    }

    /**
     * Matches only User2 targets against the signed-in user's id; teams that contain the user do
     * not count.
     */
    fun hasCurrentUserSelected(): Boolean {
        val me = MyProfileInteractorImpl.getInstance().settings.userId
        val selected = selectedMembers
            .filterValues {
                val target = it.target
                target is User2 && target.userId == me
            }
        return selected.isNotEmpty()
    }

    /**
     * Wraps the callback API as a suspend call; both outcomes clean up the interactor first, and
     * an error resumes with null instead of throwing.
     */
    private suspend fun loadTeamMembers(team: UserTeam): List<BizGroupMember>? =
        suspendCancellableCoroutine { cont ->
            val interactor = BizGroupInteractorImpl()
            interactor.getGroupMembers(
                team,
                object : Callback<List<BizGroupMember>> {
                    override fun onCompleted(result: List<BizGroupMember>) {
                        interactor.cleanup()
                        cont.resume(result, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        interactor.cleanup()
                        cont.resume(null, null)
                    }
                })
        }

    private suspend fun getTeamEmailList(team: UserTeam): String? {
        val members = loadTeamMembers(team)
        return members?.joinToString(",") { it.email }
    }

    /**
     * Filtering keeps the workflow's own Variable objects, so string_value is written onto the
     * variables held by the workflow and the same objects are returned.
     */
    private suspend fun getVariablesForAutomationRoleEmail(
        flow: Workflow?,
        selectedItems: Map<String, ContactInfo<*>>
    ): List<Variable> {
        val result = mutableListOf<Variable>()
        if (flow == null) {
            return result
        }

        // keep only the "AutomationRoleEmail" variables
        val emailRoles = flow.variables.filter {
            it.type == "AutomationRoleEmail"
        }

        result.addAll(emailRoles)
        // A role with no selected contact keeps its current string_value; a team becomes its
        // joined member emails, a user becomes their email, and any other target, or a failed team
        // load, becomes "".
        for (email in result) {
            val selected = selectedItems.filterKeys { it == email.label }
            // get the first one
            val target = selected.values.firstOrNull()?.target ?: continue
            val value = when(target) {
                is UserTeam -> getTeamEmailList(target)
                is User2 -> target.email
                else -> ""
            }
            email.string_value = value ?: ""
        }
        return result
    }

    /**
     * Merges role assignees and invitees, then loads each team one after another before posting,
     * so a slow team delays the whole header.
     */
    fun loadHeaderMembersData() = scope.launch {
        val groupTeamMembers = mutableMapOf<UserTeam, List<BizGroupMember>>()

        val members = mutableListOf(
            *(selectedMembers.values.toTypedArray()),
            *(selectedItems?.toTypedArray() ?: arrayOf())
        )
        // load team members
        val teams = members
            .mapNotNull { it.target as? UserTeam }
        teams.forEach {
            groupTeamMembers[it] = loadTeamMembers(it) ?: emptyList()
        }
        teamMembers.clear()
        teamMembers.putAll(groupTeamMembers)

        val teamMemberIds = mutableMapOf<String, List<String>>()
        // Indexes member user ids by team id, which is the form HeaderMembersData takes.
        groupTeamMembers.map {
            teamMemberIds[it.key.teamId] = it.value.map { it.userId }
        }

        // distinct() drops a contact assigned to more than one role; invitees are not
        // deduplicated.
        val assignees = selectedMembers.values
            .mapNotNull { it.target as? EntityBase }
            .distinct()
        val workSpaceMembers = selectedItems
            ?.mapNotNull { it.target as? EntityBase }
            ?: emptyList()

        // postValue is used because this runs inside a coroutine; the first list is always empty.
        uiState.postValue(
            HeaderMembersData(
                emptyList(),
                assignees.sortMembersByName(),
                workSpaceMembers.sortMembersByName(),
                teamMemberIds
            )
        )
    }

    /**
     * Status turns FAILED before the error is published.
     */
    private fun reportFailure(code: Int, message: String?) {
        statusLive.setValue(FlowCommitState.FAILED)
        errorLive.setValue(APIError(code, message))
    }

    /**
     * The id is set before COMMITTED so an observer of that status can already read it.
     */
    private fun reportSuccess(id: String) {
        conversationIdLive.setValue(id)
        statusLive.setValue(FlowCommitState.COMMITTED)
    }

    /**
     * Sets COMMITTING, builds the request from the current fields, then reports through the two
     * helpers above or SWITCHING_TEMPLATE.
     */
    fun createFlowConversation() {
        scope.launch {
            Log.d(TAG, "createFlowConversation: ")
            statusLive.setValue(FlowCommitState.COMMITTING)

            val workflowLibraryInteractor = WorkflowLibraryInteractorImpl()
            val workflowId = userBinderId
            val flowTitle = flowTitle
            val flowNote = flowNote

            val members = mutableMapOf<String, EntityBase>()
            // Every selected target must be an EntityBase, or the cast throws ClassCastException.
            selectedMembers.forEach {
                members[it.key] = it.value.target as EntityBase
            }

            // Always empty; non-members are not gathered here.
            val nonMembers = mapOf<String, String>()
            val guests = InviteesConverter.toInvitees(selectedItems)
            val fields = buildFlowFields(getWorkflow(), flowTitle)
            val templateId = templateId
            val blankWorkspaceId = binderId
            // The cover flags are true when there is no binderObject, since the null-safe call
            // then compares null with true.
            val noCover = binderObject?.hasCover() != true
            val isDefaultCover = binderObject?.hasBanner() != true
            val useTemplate = shouldUseTemplate()
            val emails = getVariablesForAutomationRoleEmail(getWorkflow(), selectedMembers)
            // Days to milliseconds, e.g. 3 days gives 259200000; zero days gives zero.
            val expiry: Long = durationDays * 24 * 60 * 60 * 1000

            val data = CreateFlowData(
                workflowId,
                flowTitle,
                flowNote,
                members,
                nonMembers,
                guests,
                null,
                false,
                fields,
                templateId,
                blankWorkspaceId,
                0,
                noCover,
                isDefaultCover,
                useTemplate,
                emails,
                expiry,
            )

            // For a blank workspace, an existing flow with steps or milestones only raises
            // SWITCHING_TEMPLATE and the request still goes out; an empty flow lends its sequence
            // so the request can reuse it.
            if (!data.blankWorkspaceId.isNullOrEmpty()) {
                val chat = BinderEntity(data.blankWorkspaceId).lastWorkflow
                if (chat != null) {
                    if (chat.activeSteps.isNotEmpty() || chat.milestones.isNotEmpty()) {
                        Log.w(TAG, "useTemplate: workflow is not empty!")
                        statusLive.setValue(FlowCommitState.SWITCHING_TEMPLATE)
                    } else {
                        data.existingFlowSequence = chat.sequence
                    }
                }
            }

            workflowLibraryInteractor.useTemplate(
                data,
                object : Callback<String> {
                    // A null or empty id is reported as error 404; with a blank workspace the
                    // result becomes SWITCHING_TEMPLATE and no id is published.
                    override fun onCompleted(result: String?) {
                        if (result.isNullOrEmpty()) {
                            reportFailure(404, "failed to create flow conversation")
                            return
                        } else if (!binderId.isNullOrEmpty()) {
                            Log.d(TAG, "createFlowConversation: switch to template")
                            // switch to template
                            statusLive.setValue(FlowCommitState.SWITCHING_TEMPLATE)
                            return
                        }

                        // A temporary flow reports success at once without fetching the binder.
                        if (data.isTemp) {
                            reportSuccess(result)
                            return
                        }

                        val interactor = UserBindersInteractorImpl()
                        // The new binder is fetched by the returned id before success is reported;
                        // a null binder is reported as 404.
                        interactor.fetchBinderById(
                            result,
                            object : Callback<UserBinder?> {
                                override fun onCompleted(binder: UserBinder?) {
                                    if (binder == null) {
                                        reportFailure(404, "failed to create flow conversation")
                                        return
                                    }

                                    if (BinderUtil.shouldApplyDefaultSettings(binder)) {
                                        Log.d(
                                            TAG,
                                            "createFlowConversation: apply default notifications setting"
                                        )
                                        // When default settings apply, archiveBinder runs, and
                                        // success is reported whether it completes or fails.
                                        interactor.archiveBinder(
                                            binder,
                                            object : Callback<Void?> {
                                                override fun onCompleted(result2: Void?) {
                                                    reportSuccess(result)
                                                }

                                                override fun onError(errorCode: Int, errMsg: String?) {
                                                    reportSuccess(result)
                                                }
                                            })
                                    } else {
                                        reportSuccess(result)
                                    }
                                }

                                override fun onError(errorCode: Int, errMsg: String?) {
                                    reportFailure(errorCode, errMsg)
                                }
                            })
                    }

                    // Failures of the create call pass their code and message straight through.
                    override fun onError(errorCode: Int, errMsg: String?) {
                        reportFailure(errorCode, errMsg)
                    }
                })
        }
    }
}
