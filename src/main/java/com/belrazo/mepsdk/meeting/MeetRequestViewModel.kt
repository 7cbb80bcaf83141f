/*
 * Builds and edits a meeting-request action: it fills a MeetInputData with session settings,
 * duration in minutes, a scheduling window in days, a host and participants, taken from a pending
 * transaction, from a primary item or from defaults, and then asks for presence and free time
 * slots. initMeetInputData is the entry point. On the pending-item path, participant lookup
 * finishes inside a viewModelScope coroutine in queryUserObjectByIds, which then calls
 * addUserObjects and queryMeetRequestTimeSlots, so those two see the filled participant list.
 * Results reach the UI through queryStatus, timeSlotCount and timeSlots. buildMeetRequest turns
 * the form back into a CreateMeetRequest, which getSourceTag wraps in JSON for
 * actionData.customData and hasCustomDataChanged compares with the pending item.
 */
package com.belrazo.mepsdk.meeting

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.belrazo.binder.model.ApprovalMode
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.action.rebuildStepGroups
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.helpers.MeetJsonUtils
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log
import app.feed.CoreManager
import workflow.ActionStep
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.Calendar
import kotlin.math.min

/**
 * ViewModel for a meeting-request transaction step, extending TransactionViewModel and relying on
 * its actionData, pendingItem, primaryItem, members3, workflow and tempBinder.
 */
class MeetRequestViewModel : TransactionViewModel() {
    /**
     * Stays null until buildMeetRequest first runs; after that the same instance is reused and its
     * participant list is cleared and refilled on each build.
     */
    private var meetRequest: CreateMeetRequest? = null
    /**
     * Written by the busy-time query callback, and reset to null when a placeholder id among the
     * queried participants means no query is made.
     */
    var timeSlots: List<MrAvailability>? = null
    /**
     * Recomputed on every queryMeetRequestTimeSlots call; it is true when any queried participant
     * id is a placeholder according to WorkflowUtil.isPlaceholder.
     */
    var containsPhoneNumbers = false

    /**
     * Action type and approval mode are fixed when the view model is created, so every action
     * built here uses ANYONE approval.
     */
    init {
        actionData.type = 40
        actionData.approvalMode = ApprovalMode.ANYONE
    }

    /**
     * Holds one of HIDE, NONEEDQUERY, QUERYING, SUCCESS or FAILED, all set by
     * queryMeetRequestTimeSlots.
     */
    val queryStatus = MutableLiveData<QueryState>()
    private val memberInteractor = CoreManager.getInstance().teamManager
    /**
     * Set to 1 after each successful presence batch, so it works as a signal and not as a real
     * count.
     */
    val timeSlotCount = MutableLiveData<Int>()
    /**
     * Replaced with a new instance only inside initMeetInputData when duration is 0; everywhere
     * else it is changed in place.
     */
    var meetInputData = MeetInputData()
        private set


    /**
     * Wraps the callback-based member fetch as a suspend call; an error resumes with null instead
     * of throwing, so callers treat a failure as no members.
     */
    private suspend fun queryMembers(userIds: List<String>): List<BizGroupMember>? =
        suspendCancellableCoroutine { cont ->
            CoreManager.getInstance().syncManager.fetchMembersByIds(
                userIds,
                object : Callback<List<BizGroupMember>> {
                    override fun onSuccess(response: List<BizGroupMember>) {
                        cont.resume(response, null)
                    }

                    override fun onError3(code: Int, message: String) {
                        cont.resume(null, null)
                    }
                })
        }

    /**
     * Splits raw participants into ids, emails and phone numbers, dropping empty strings, and
     * works out the host. It then resolves ids to users in a coroutine and adds any missing ones
     * to meetInputData.participants. It expects creator and participants to have been set already,
     * as initMeetInputData does before calling it.
     */
    private fun queryUserObjectByIds(
        hostUid: String,
        meetParticipants: List<CreateMeetRequest.User2>
    ) {
        //解析参与者,需要查询真实参与者信息,需要带入邮箱和手机号的参与者信息
        val realUserIds = meetParticipants.mapNotNull {
            it.id
        }.filter { it.isNotEmpty() }.toMutableList()

        val participantEmails = meetParticipants.mapNotNull {
            it.email
        }.filter { it.isNotEmpty() }.toMutableList()

        val participantPhones = meetParticipants.mapNotNull {
            it.phone
        }.filter { it.isNotEmpty() }.toMutableList()

        var placeHolder: WorkflowRole? = null
        // When someone other than the creator hosts, a placeholder host id is matched to the first
        // workflow role whose roleName occurs inside it; any other host id joins the lookup list
        // so it is resolved with the participants.
        if (meetInputData.creator!!.userId != hostUid) {
            //解析placeHolder
            if (WorkflowUtil.isPlaceholder(hostUid)) {
                placeHolder = workflow?.roles?.firstOrNull {
                    hostUid.contains(it.roleName)
                }
            } else {
                realUserIds.add(hostUid)
            }
        } else { // 主持人是发起者自己
            meetInputData.host = meetInputData.creator
            //把主持人也补充进参与者
            meetInputData.participants!!.add(
                ContactInfo.fromUser(
                    meetInputData.host
                )
            )
        }

        viewModelScope.launch {

            val rawParticipants = mutableListOf<User2>()
            placeHolder?.let {
                rawParticipants.add(it)
            }

            if (realUserIds.isNotEmpty()) {
                // Users who are not internal resolve each id locally, trying getMember, then
                // findBizMember, then findBizMemberByKey, and skip ids none of these finds;
                // internal users fetch all ids in one server call.
                if (!MyProfileInteractorImpl.getInstance().settings.isInternalUser) {
                    realUserIds.forEach {
                        val user = CoreManager.getInstance().syncManager.getMember(it)
                            ?: CoreManager.getInstance().syncManager.findBizMember(it)
                            ?: CoreManager.getInstance().syncManager.findBizMemberByKey(it)
                        if (user != null) {
                            rawParticipants.add(user)
                        }
                    }

                } else {
                    queryMembers(realUserIds)?.let {
                        rawParticipants.addAll(it)
                    }
                }
            }

            //处理host
            rawParticipants.forEach {
                if (it.userId == hostUid) {
                    meetInputData.host = it
                }

                val participantInfos = meetInputData.participants
                if (participantInfos != null &&
                    participantInfos.none { p -> p.userId2 == it.userId }
                ) {
                    participantInfos.add(ContactInfo.fromUser(it))
                }
            }

            //处理Email接口
            val assignees = meetInputData.assigneeList
            // An email becomes a GoogleContact participant unless an assignee already has that
            // address; if assigneeList is null, no emails or phone numbers are added at all.
            participantEmails.forEach { email ->
                if (assignees != null && !assignees.map { it.email }.contains(email)) {
                    meetInputData.participants!!.add(ContactInfo.fromGoogleContact(GoogleContact().apply {
                        this.email = email
                    }))
                }
            }

            //处理手机号
            participantPhones.forEach { phone ->
                if (assignees != null && !assignees.map { it.phoneNumber }.contains(phone)) {
                    meetInputData.participants!!.add(ContactInfo.fromLocalContact(LocalContact().apply {
                        this.phoneNum = phone
                    }))
                }
            }

            // Runs in the same coroutine after every list has been merged, so presence and
            // time-slot queries see the resolved participants.
            addUserObjects(meetInputData.buildParticipants())
            queryMeetRequestTimeSlots()
        }
    }


    /**
     * Returns {"meetRequest": {...}}, where the inner object is the Gson serialization of the
     * built request; before the first build it falls back to the superclass tag.
     */
    override fun getSourceTag(): String? {
        val request = meetRequest
        if (request != null) {
            return JSONObject().apply {
                put("meetRequest", JSONObject(Gson().toJson(request)))
            }.toString()
        }
        return super.getSourceTag()
    }

    /**
     * Rebuilds the step groups with one confirm action as the only action added here.
     */
    override fun prepareActionData() {
        Log.d(TAG, "generateSteps: ")
        rebuildStepGroups {
            it.add(
                createConfirmAction()
            )
        }
    }


    /**
     * Each call returns a new ActionStep holding a newly created confirm action.
     */
    override fun getStepInfo(): ActionStep {
        return ActionStep().apply {
            this.actions.add(createConfirmAction())
        }
    }

    /**
     * When pendingItem is null, the left side is null, so any built meetRequest counts as
     * changed.
     */
    override fun hasCustomDataChanged(transaction: BinderTransaction): Boolean {
        // Uses != and therefore CreateMeetRequest's equals to compare the parsed pending data with
        // the request built by buildMeetRequest.
        return this@MeetRequestViewModel.pendingItem?.let {
            MeetJsonUtils.parseMeetRequest(it.customData)
        } != meetRequest
    }

    /**
     * Sends presence requests in batches of at most 500 users, and errors are ignored. For
     * example, 1,200 users give batches 0–499, 500–999 and 1,000–1,199.
     */
    fun addUserObjects(sessionUsers: List<ContactInfo<*>>?) {
        // Only User2 targets get presence; email and phone contacts are ignored.
        if (sessionUsers == null || sessionUsers.isEmpty()) return

        val addedUsers = mutableListOf<User2>()
        for (userObject in sessionUsers) {
            if (userObject.target is User2) {
                addedUsers.add(userObject.target as User2)
            }
        }
        if (addedUsers.isNotEmpty()) {
            val listSize = addedUsers.size
            var startIndex = 0
            var endIndex: Int
            while (startIndex < listSize) {
                endIndex = startIndex + 500
                // min keeps the last batch inside the list; subList gives a view over addedUsers
                // for that range.
                val sublist = addedUsers.subList(startIndex, min(listSize, endIndex))
                memberInteractor.fetchPresence(
                    sublist,
                    object : Callback<Void?> {
                        override fun onSuccess(userObject: Void?) {
                            timeSlotCount.value = 1
                        }

                        override fun onError3(errorCode: Int, errorMessage: String) {}
                    })
                startIndex = endIndex
            }
        }
    }


    /**
     * Drops email or phone participants whose address or number matches a User2 in contacts,
     * so the same person is not listed twice. This is a no-op when participants is null.
     */
    fun removeDuplicateContacts(contacts: List<ContactInfo<*>>) {
        val iterator = meetInputData.participants?.iterator() ?: return
        while (iterator.hasNext()) {
            // Email participants are matched on User2.email and phone participants on
            // User2.phoneNumber; the break stops after one removal, so iterator.remove is called
            // at most once per element.
            val addedContact = iterator.next().target
            if (addedContact is GoogleContact) {
                for (contactToAdd in contacts) {
                    val target = contactToAdd.target
                    if (target is User2 && target.email == addedContact.email) {
                        iterator.remove()
                        break
                    }
                }
            } else if (addedContact is LocalContact) {
                for (contactToAdd in contacts) {
                    val target = contactToAdd.target
                    if (target is User2 && target.phoneNumber == addedContact.phoneNum) {
                        iterator.remove()
                        break
                    }
                }
            }
        }
    }


    /**
     * Host不一定是creator，需要根据assignee和Host进行参与人补全
     */
    fun initMeetInputData() {

        // A duration of 0 marks the form as not yet filled. If a primary item exists, the data
        // comes from pendingItem. Otherwise a new form is built from primaryItem or from defaults.
        // A non-zero duration means the form is already filled, and it only gets pruned. If
        // pendingItem is null on the first path, nothing changes and no queries run.
        if (hasPrimaryItem() && meetInputData.duration == 0) {
            pendingItem?.let { transaction ->

                val createMeetRequestData = MeetJsonUtils.parseMeetRequest(transaction.customData)

                meetInputData.session = createMeetRequestData.session
                // Stored milliseconds become minutes and days by integer division: 1,800,000 ms
                // gives 30 minutes and 604,800,000 ms gives 7 days, while 90,000 ms truncates to 1
                // minute.
                meetInputData.duration = (createMeetRequestData.duration / 60000L).toInt()
                meetInputData.scheduleWindow = (createMeetRequestData.scheduleWindow / 86400000L).toInt()
                meetInputData.creator = host
                meetInputData.participants = ArrayList()


                // Assignees are taken from members3 entries that have one; the list order is what
                // the host fallback below uses.
                meetInputData.assigneeList =
                    members3.filter {
                        it.assignee != null
                    }.map {
                        it.assignee!!
                    }.toMutableList()

                // If the stored request has no participant list, queryUserObjectByIds is not
                // called, so on this path no presence or time-slot query is made either.
                createMeetRequestData.participants?.also { p ->

                    //没有host时取第一个assignee
                    val hostId = createMeetRequestData.host?.id
                        ?: meetInputData.assigneeList?.get(0)!!.userId
                    queryUserObjectByIds(
                        hostId,
                        p
                    )
                }
            }
        } else {

            if (meetInputData.duration == 0) {

                meetInputData = MeetInputData()

                if (primaryItem != null) {
                    // 历史action直接填充数据
                    //parse from old Action
                    val old =
                        MeetJsonUtils.parseMeetRequest(primaryItem!!.customData)
                    meetInputData.session = old.session
                    meetInputData.duration = (old.duration / 60000L).toInt()
                    meetInputData.scheduleWindow = (old.scheduleWindow / 86400000L).toInt()
                } else {
                    // The private-meeting default wins over the password default; when neither is
                    // set, the waiting room is enabled, so exactly one of the three flags is set
                    // here.
                    meetInputData.session = CreateMeetRequest.Session().also {
                        if (CoreManager.getInstance().userManager.currentUser.isPrivateMeetingDefault) {
                            it.isPrivate = true
                        } else if (CoreManager.getInstance().userManager.currentUser.isPasswordMeetingDefault) {
                            it.isPasswordProtected = true
                        } else {
                            it.enableWaitingRoom = true
                        }
                    }
                    // New requests default to a 30-minute meeting and a 30-day scheduling window.
                    meetInputData.duration = 30
                    meetInputData.scheduleWindow = 30
                }
                // The creator is the binder owner through the host getter; at first the creator
                // also hosts and is the only participant.
                meetInputData.creator = host
                //Initial host is creator
                meetInputData.host = meetInputData.creator
                meetInputData.participants = ArrayList()
                meetInputData.participants!!.run {
                    add(ContactInfo.fromUser(meetInputData.host))
                }
                meetInputData.assigneeList =
                    members3.filter { it.assignee != null }.map { it.assignee!! }
                        .toMutableList()

            } else {
                // 移除不在meetRequest参与者里的assignee（host除外），只移除第一个
                meetInputData.assigneeList?.also { assignees ->
                    meetInputData.participants?.also { participants ->

                        val iterator = participants.iterator()

                        // An assignee who is not the host is kept when a meetRequest participant
                        // has the same id, since continue@loop moves on to the next entry;
                        // otherwise it is removed and the loop ends. When meetRequest or its
                        // participant list is null, nothing is removed.
                        loop@ while (iterator.hasNext()) {

                            val participant = iterator.next()

                            if (assignees.map { it.userId }.contains(participant.userId2) &&
                                participant.userId2 != meetInputData.host?.userId
                            ) {
                                val meetParticipants = meetRequest?.participants
                                if (meetParticipants != null) {
                                    if (meetParticipants.isNotEmpty()) {
                                        for (meetParticipant in meetParticipants) {
                                            if (meetParticipant.id == participant.userId2) {
                                                continue@loop
                                            }
                                        }
                                    }
                                    iterator.remove()
                                    break
                                }
                            }
                        }
                    }
                }

                // The assignee list is rebuilt only after pruning, so the pruning above compares
                // against the previous list.
                meetInputData.assigneeList =
                    members3.filter { it.assignee != null }.map { it.assignee!! }
                        .toMutableList()

                val users = ArrayList<ContactInfo<*>>()
                meetInputData.assigneeList?.forEach { assignee ->
                    users.add(
                        ContactInfo(
                            assignee
                        )
                    )
                }
                // Email or phone participants that match a current assignee's email or number are
                // dropped.
                removeDuplicateContacts(users)
            }

            // On both paths that do not use the pending item, the presence and time-slot queries
            // start right after setup.
            addUserObjects(meetInputData.buildParticipants())
            queryMeetRequestTimeSlots()
        }
    }


    /**
     * The binder owner; initMeetInputData uses it as the creator.
     */
    val host: User2
        get() = tempBinder.owner

    /**
     * Both the internal-user setting and the binder's meet-role flag must be true.
     */
    fun canRequestMeetRole(): Boolean {
        return MyProfileInteractorImpl.getInstance().settings.isInternalUser &&
                CoreManager.getInstance().binderManager.isMeetRoleRequestEnabled
    }

    /**
     * Both the internal-user setting and the binder's on-behalf flag must be true.
     */
    fun canRequestMeetOnBehalf(): Boolean {
        return MyProfileInteractorImpl.getInstance().settings.isInternalUser &&
                CoreManager.getInstance().binderManager.isMeetOnBehalfRequestEnabled
    }


    /**
     * Queries run from now plus 7,200,000 ms until the end of the local day scheduleWindow days
     * after that start. For example, now = 10:00 on day 1 with a 7-day window gives a start of
     * 12:00 on day 1 and an end of 23:59:59.999 on day 8.
     */
    fun queryMeetRequestTimeSlots() {
        Log.d(TAG, "queryMeetRequestTimeSlots: ")
        viewModelScope.launch {

            val startTimeCalendar = Calendar.getInstance()

            val startTimeValue = startTimeCalendar.timeInMillis + 7200000L
            val tmpEndTime = meetInputData.scheduleWindow * 86400000L + startTimeValue
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = tmpEndTime

            endTimeCalendar.apply {
                this.set(Calendar.HOUR_OF_DAY, 23)
                this.set(Calendar.MINUTE, 59)
                this.set(Calendar.SECOND, 59)
                this.set(Calendar.MILLISECOND, 999)
            }
            val endTimeValue = endTimeCalendar.timeInMillis


            Log.d(TAG, "tmpEndTime=$tmpEndTime, endTime=$endTimeValue")

            // Email contacts, phone contacts and BoardUsers of board-member type are left out of
            // the busy-time query.
            val filteredParticipants: MutableList<ContactInfo<*>> = ArrayList()
            meetInputData.buildParticipants().forEach {
                if (it.target !is GoogleContact && it.target !is LocalContact &&
                    !(it.target is BoardUser && (it.target as BoardUser).isBoardMemberType)
                ) {
                    filteredParticipants.add(it)
                }
            }


            val needQuery = filteredParticipants.map {
                it.userId2
            }

            // The count includes every participant, email and phone contacts among them, while
            // needQuery holds only the filtered ids.
            val participantCount = meetInputData.buildParticipants().size
            // The cap is 10, or the session user maximum when that is non-zero and smaller: a
            // maximum of 6 gives 6, while 0 or 50 gives 10.
            val sessionMax =
                if (UserCapUtil.getSessionUsersMax().toInt() != 0) min(10, UserCapUtil.getSessionUsersMax().toInt()) else 10
            containsPhoneNumbers = needQuery.any {
                WorkflowUtil.isPlaceholder(it)
            }

            // With one or no participants, or more than the cap, the slot UI is hidden. A
            // placeholder id skips the query and clears timeSlots. Otherwise the query runs, and a
            // null or empty result, or an error, sets FAILED.
            if (participantCount <= 1 || participantCount > sessionMax) {
                queryStatus.value = QueryState.HIDE
            } else if (containsPhoneNumbers) {
                timeSlots = null
                queryStatus.value = QueryState.NONEEDQUERY
            } else {
                queryStatus.value = QueryState.QUERYING
                // Duration in minutes becomes milliseconds, so 30 gives 1,800,000.
                queryBusyTime(
                    viewModelScope, needQuery,
                    startTimeValue, endTimeValue, meetInputData.duration * 60000L,
                    { results: List<MrAvailability>? ->
                        timeSlots = results

                        if (timeSlots != null && timeSlots!!.isNotEmpty()) {
                            queryStatus.value = QueryState.SUCCESS
                        } else {
                            queryStatus.value = QueryState.FAILED
                        }
                    }
                ) { _, _ -> queryStatus.value = QueryState.FAILED }
            }
        }
    }

    /**
     * Turns the form back into milliseconds (30 minutes gives 1,800,000 ms, 7 days gives
     * 604,800,000 ms) and expects host and assigneeList to be non-null.
     */
    fun buildMeetRequest() {

        if (meetRequest == null) {
            meetRequest = CreateMeetRequest()
        }
        meetRequest!!.duration = meetInputData.duration * 60000L
        meetRequest!!.scheduleWindow = meetInputData.scheduleWindow * 86400000L
        meetRequest!!.host = CreateMeetRequest.User2(
            meetInputData.host!!.userId,
            ActorNames.getNameOrEmpty(meetInputData.host!!)
        )
        meetRequest!!.session = meetInputData.session
        if (meetRequest!!.participants == null) {
            meetRequest!!.participants = ArrayList()
        }
        // Clearing first keeps repeated builds from piling up participants in the reused request.
        meetRequest!!.participants!!.clear()
        val participantsFilter = ArrayList<ContactInfo<*>>()
        // The host is left out because it is carried in the host field, and so are participants
        // whose id matches an assignee; BoardUser assignees are compared by displayTargetId.
        meetInputData.buildParticipants().forEach { user ->

            //not host duplicated
            if (user.userId2 != meetInputData.host!!.userId) {
                val existed = meetInputData.assigneeList!!.map {
                    if (it is BoardUser) it.displayTargetId else it.userId
                }.contains(user.userId2)

                if (!existed) {
                    participantsFilter.add(user)
                }
            }

        }
        // User2 targets keep an id and name, GoogleContact targets keep only an email and
        // LocalContact targets keep only a phone number; other target types are not added.
        participantsFilter.forEach { user ->
            when (user.target) {
                is User2 -> {
                    (user.target as User2).run {
                        meetRequest!!.participants!!.add(
                            CreateMeetRequest.User2(
                                userId, ActorNames.getNameOrEmpty(this)
                            )
                        )
                    }
                }
                is GoogleContact -> {
                    (user.target as GoogleContact).run {
                        meetRequest!!.participants!!.add(
                            CreateMeetRequest.User2(
                                null, null,
                                email, null
                            )
                        )
                    }
                }
                is LocalContact -> {
                    (user.target as LocalContact).run {
                        meetRequest!!.participants!!.add(
                            CreateMeetRequest.User2(
                                null, null,
                                null, phoneNum
                            )
                        )
                    }
                }
            }
        }
        // Written last, so the stored custom data reflects the finished request.
        actionData.customData = getSourceTag()

    }


    companion object {
        private const val TAG = "MeetRequestViewModel"


        /**
         * Creates a new confirm step action with fixed labels and the ACTION_TYPE_CONFIRM type on
         * every call.
         */
        fun createConfirmAction(): BinderTransaction.StepAction {
            return BinderTransaction.StepAction(
                "Button1",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false, false, false, "ACTION_TYPE_CONFIRM"
            )
        }
    }
}
