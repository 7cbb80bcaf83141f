/*
 * Edits and deletes scheduled meets for the members screen, extending BaseMeetMembersPresenter and
 * running its work as coroutines on the main scope. Each callback-based request to meetingHelper
 * or to an interactor is wrapped in suspendCancellableCoroutine with one of the nested callback
 * classes. Most of these resume on success and also on error after logging, so a sequence of
 * awaits keeps going past failures. attachView may first record the series key, load the same-tag
 * meets into sameTagBinders (which deleteAllMeetCoroutine later walks) and swap userBinder for the
 * series' root meet before the base class binds. Each save or delete entry point shows loading,
 * awaits its steps in order, then hides loading and closes the view.
 */
package com.belrazo.mepsdk.meetflow

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.vo.InviteesVO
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
import recurrence.RecurrenceDateTime
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Because CoroutineScope is delegated to MainScope, every launch here defaults to the main
 * dispatcher, so the view calls made between awaits run on the UI thread.
 */
class MeetFlowEditPresenter() : BaseMeetMembersPresenter(), CoroutineScope by MainScope() {
    /** The not-ended meets that share the opened meet's tag, sorted by start; null until loaded. */
    private var sameTagBinders: MutableList<UserBinder>? = null

    fun getSameTagBinders(): MutableList<UserBinder>? = sameTagBinders

    /**
     * Replaces the whole list. attachView stores null here when the fetch fails, and
     * deleteAllMeetCoroutine then deletes nothing.
     */
    fun setSameTagBinders(binders: MutableList<UserBinder>?) {
        sameTagBinders = binders
    }

    /** The meets share the tag of the opened meet's original session key. */
    private suspend fun awaitFetchAllMeetsHasSameMeetTag(): Collection<UserBinder>? =
        suspendCancellableCoroutine { meetingHelper.queryBinders(userBinder.originalSessionKey, FetchSameTagMeetsCallback(it)) }

    /**
     * Deletes only the opened meet. The view is unlocked and closed whatever the delete reported,
     * because awaitDeleteNormalMeet resumes on error too.
     */
    private suspend fun deleteNormalMeetCoroutine() {
        meetEnded = true
        view?.showLoading()
        awaitDeleteNormalMeet(userBinder)
        view?.hideLoading()
        view?.setEditable(true)
        view?.onMeetClosed()
    }

    /**
     * A recurring meet, or one with a null or empty originalSessionKey, takes the long path: a
     * one-off copy is scheduled, the current members are invited into it, this date is added to
     * the series' exclusions, and the copy is then deleted. Any other meet is simply deleted.
     */
    private suspend fun deleteRecurringMeetCoroutine() {
        view?.showLoading()
        if (userBinder.isRecurringMeet || StringUtils.isNullOrEmpty(userBinder.originalSessionKey)) {
            val meetInfo: MeetInfo = getMeetInfoFromBinder(userBinder)
            // getMeetInfoFromBinder put rrule in hostEmail and exdate in description; clearing
            // them means the copy carries no recurrence rule or exclusion list.
            meetInfo.hostEmail = null
            meetInfo.description = ""
            // ScheduleMeetCallback yields null on failure. The screen is then unlocked but left
            // open, and the series is not touched.
            val newMeetView: UserBinder = awaitScheduleMeetNew(meetInfo) ?: run {
                view?.hideLoading()
                view?.setEditable(true)
                return
            }
            val invitees: MutableList<ContactInfo<*>> = ArrayList()
            val attendees: MutableList<ContactInfo<*>> = ArrayList()
            // Disabled members and the current user are skipped. A non-board-member user with
            // status 0 or sortOrder 10 becomes an invitee, and everyone else becomes an attendee.
            // For example, a board-member-type entry is always an attendee, whatever its status.
            for (boardUser in visibleMembers) {
                if (boardUser.isDisabled || boardUser.isMyself) {
                    continue
                }
                if (!boardUser.isBoardMemberType && (boardUser.status == 0 || boardUser.sortOrder == 10)) {
                    invitees.add(ContactInfo(boardUser))
                } else {
                    attendees.add(ContactInfo(boardUser))
                }
            }
            // Invitees are sent with inviteDirectly true and attendees with false, both silent and
            // both tied to the opened meet's board id. An empty list sends nothing.
            awaitPreInviteMember(newMeetView, invitees, true, true, userBinder.getBoardId())
            awaitPreInviteMember(newMeetView, attendees, false, true, userBinder.getBoardId())
            // The true argument only reaches the log line; the exclusion that gets written is the
            // same either way.
            awaitTagThisDateInOriginalRecurringMeet(true)
            // The copy is deleted last, after its invites and the series update have reported
            // back.
            awaitDeleteNormalMeet(newMeetView)
        } else {
            awaitDeleteNormalMeet(userBinder)
        }
        view?.hideLoading()
        view?.setEditable(true)
        view?.onMeetClosed()
    }

    /**
     * Inside this method, view is the parameter, which shadows the presenter's field. The loading
     * indicator is therefore shown on the given view before super.attachView is called.
     */
    override fun attachView(
        view: MeetMembersView?
    ) {
        launch {
            // The inner launch runs on Dispatchers.Main, so the awaits and view calls below stay
            // on the main thread.
            launch(Dispatchers.Main) {
                view?.showLoading()
                // A recurring meet with no ownerId first has its own session key stored as its
                // original key. This is awaited before the same-tag query, which reads
                // originalSessionKey.
                if (userBinder.isRecurringMeet && StringUtils.isNullOrEmpty(ownerId)) {
                    awaitUpdateOriginalSessionKeyPre(userBinder, userBinder.meetSessionKey)
                }
                // only this page loads the meets that share the meet tag
                if (pageSize != 30) {
                    // Any other pageSize binds at once and leaves sameTagBinders as it was.
                    super.attachView(view)
                } else {
                    // A null result leaves tempBinders null, so sameTagBinders stays null and the
                    // root-meet swap below is skipped.
                    val sameTagBinders: Collection<UserBinder>? = awaitFetchAllMeetsHasSameMeetTag()
                    val tempBinders: MutableList<UserBinder>? = sameTagBinders?.let { binders: Collection<UserBinder> ->
                        val tempList: MutableList<UserBinder> = ArrayList(binders)
                        tempList.sortWith(UserBinderComparator())//按照时间从小到大排序
                        val notEndedBinders: MutableList<UserBinder> = ArrayList()
                        for (binder in tempList) {
                            // Ended meets are dropped after sorting, so the list stays in
                            // ascending order. For example, sort keys 3, 1 and 2, with key 2
                            // ended, give [1, 3].
                            if (binder.isMeetEnded) {
                                continue
                            }
                            notEndedBinders.add(binder)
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
                    // Binding happens after the possible swap, so the base class sees the series'
                    // root meet rather than the occurrence that was opened.
                    super.attachView(view)
                }
            }
        }
    }

    /**
     * Save type 30 (the whole series) wins over the recurring check, so it removes every same-tag
     * meet rather than one date.
     */
    override fun deleteRecurringMeet(saveType: Int) {
        // Save type 30 is the whole series.
        val deleteAll = saveType == 30
        // Only the first matching branch runs. For example, save type 30 on a non-recurring meet
        // still deletes every same-tag meet, while any other save type on a recurring meet takes
        // one date out.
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
     * The deletes are awaited one after another in sameTagBinders' ascending order. With a null
     * list nothing is deleted, but the screen still closes.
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
            // This occurrence's start is added to the series' exclusion dates, the way
            // MeetPresenter.addRepeatDate writes them.
            val calendar = GregorianCalendar()
            calendar.timeInMillis = userBinder.scheduledStartTime
            // Calendar months are zero-based, hence the +1: a start in March gives month 3. A
            // GregorianCalendar built with no arguments uses the device's default time zone.
            val dateTime = RecurrenceDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND))
            val exdate = userBinder.exdate
            // A null or empty exdate starts the list; otherwise the date is appended after a
            // comma, so an existing list A becomes A,B.
            val exdates = if (StringUtils.isNullOrEmpty(exdate)) dateTime.toString() else "$exdate,$dateTime"
            Log.d("MeetFlowEditPresenterImpl", "tagThisDateInOriginalRecurringMeet deleted={} exdate={}", tagAsDeleted, exdates)
            // Only the original board id and the exclusion list are sent. The null and 0L
            // arguments fill the same slots that awaitUpdateMeetInfo uses for unchanged fields,
            // and needUpdateRecurringMeet is false.
            meetingHelper.updateBinderInfo(userBinder, userBinder.meetOriginalBoardId, null, 0L, 0L, null, null,
                null, null, exdates, false, false, null, null, null, null, null, null, null,
                object : Callback<UserBinder> {
                    override fun onError3(errorCode: Int, message: String) {
                        Log.e("MeetFlowEditPresenterImpl", "messageHandler{} {}", errorCode, message)
                        it.resume(null, null)
                    }

                    override fun onSuccess(result: UserBinder) {
                        it.resume(null, null)
                    }
                })
        }
    }

    /**
     * Suspends until the delete reports back; DeleteNormalMeetCallback logs an error and resumes.
     */
    suspend fun awaitDeleteNormalMeet(binder: UserBinder) {
        // The request goes through meetingHelper.getBinderDetail with DeleteNormalMeetCallback.
        // Success and error resume alike, so callers cannot tell them apart.
        suspendCancellableCoroutine<Void?> { meetingHelper.getBinderDetail(binder, DeleteNormalMeetCallback(it)) }
    }

    /**
     * Opens the given meet in its own interactor and returns it once the binder has loaded; the
     * caller cleans it up.
     */
    suspend fun awaitInitInteractor(binder: UserBinder): BinderInteractor =
        suspendCancellableCoroutine<BinderInteractor?> {
            // The listener is added before loadUserBinder, so an event raised during the load
            // still reaches MeetLoadCallback, which resumes on the first onOfflineChanged.
            val interactor = BinderInteractorImpl()
            interactor.addBinderListener(MeetLoadCallback(it, interactor))
            interactor.loadUserBinder(binder, null)
        }!!

    /**
     * The meet's schedule and options in MeetInfo's slots, as MeetPresenter.createMeetInfo fills
     * them: hostName holds the agenda, hostEmail the recurrence rule, title the timezone,
     * description the exdate list and meetingId the reminder interval.
     */
    fun getMeetInfoFromBinder(binder: UserBinder): MeetInfo {
        val meetInfo = MeetInfo()
        meetInfo.setMeetingName(binder.meetTopic)
        meetInfo.setHostName(binder.meetAgenda)
        meetInfo.setStartDate(Date(binder.scheduledStartTime))
        meetInfo.setEndDate(Date(binder.scheduledEndTime))
        meetInfo.setHostEmail(binder.rrule)
        meetInfo.setTitle(binder.meetTimezone)
        meetInfo.setDescription(binder.exdate)
        meetInfo.setRecurring(binder.isRecurringMeet)
        meetInfo.setMeetingId(binder.reminderTime)
        meetInfo.setPassword(binder.isPasswordProtected)
        meetInfo.setPrivate(binder.isPrivate)
        meetInfo.setWaitingRoomEnabled(binder.isWaitingRoomEnabled)
        return meetInfo
    }

    /**
     * The fields of meetInfo that differ from the opened meet; null where nothing changed.
     */
    fun getMeetChanges(meetInfo: MeetInfo): MeetChanges {
        // Text fields are compared with !=, which is equals in Kotlin, so null on one side and
        // text on the other counts as a change.
        val changes = MeetChanges()
        if (meetInfo.meetingName != userBinder.meetTopic) changes.topic = meetInfo.meetingName
        if (meetInfo.hostName != userBinder.meetAgenda) changes.agenda = meetInfo.hostName
        if (meetInfo.title != userBinder.meetTimezone) changes.timezone = meetInfo.title
        // Times are compared in epoch milliseconds; moving the start by one minute gives a
        // difference of 60000 and sets startTime.
        if (meetInfo.startDate.time != userBinder.scheduledStartTime) changes.startTime = meetInfo.startDate
        if (meetInfo.endDate.time != userBinder.scheduledEndTime) changes.endTime = meetInfo.endDate
        // A cleared rule or exclusion list is sent as an empty string, because a null field would
        // mean unchanged. For example, a null hostEmail against a set rrule yields rrule as an
        // empty string.
        if (meetInfo.hostEmail != userBinder.rrule) changes.rrule = meetInfo.hostEmail ?: ""
        if (meetInfo.description != userBinder.exdate) changes.exDates = meetInfo.description ?: ""
        // The four options are copied whether or not they changed, and autoRecording is read from
        // isJoinBeforeHost, the same slot awaitScheduleMeetNew passes.
        changes.autoRecording = meetInfo.isJoinBeforeHost
        changes.isPrivate = meetInfo.isPrivate
        changes.isPassword = meetInfo.isPassword
        changes.waitingRoom = meetInfo.isWaitingRoomEnabled
        return changes
    }

    /**
     * Sends the changes as one meet update. The options (recording, privacy, password, waiting
     * room) go only with needUpdateSettings; needUpdateRecurringMeet resets the members' answers,
     * as the series' meets are asked again.
     */
    suspend fun awaitUpdateMeetInfo(binder: UserBinder, changes: MeetChanges,
                                    needUpdateSettings: Boolean, needUpdateRecurringMeet: Boolean) {
        suspendCancellableCoroutine<Void?> {
            // An unchanged start or end time is sent as 0L. UpdateMeetCallback resumes on error as
            // well, so the next save step always runs.
            meetingHelper.updateBinderInfo(binder, binder.meetOriginalBoardId, changes.topic,
                changes.startTime?.time ?: 0L, changes.endTime?.time ?: 0L, changes.timezone, changes.agenda,
                if (needUpdateSettings) changes.autoRecording else null, changes.rrule, changes.exDates,
                needUpdateRecurringMeet, false, null, null, null, null,
                if (needUpdateSettings) changes.isPrivate else null,
                if (needUpdateSettings) changes.isPassword else null,
                if (needUpdateSettings) changes.waitingRoom else null,
                UpdateMeetCallback(it))
        }
    }

    /** Replaces the meet's recurrence rule; an empty rule ends the series. */
    suspend fun awaitUpdateRRule(binder: UserBinder, rrule: String) {
        // Only rrule is set, so every other field goes as null or 0L and the settings are left as
        // they are.
        val changes = MeetChanges()
        changes.rrule = rrule
        awaitUpdateMeetInfo(binder, changes, needUpdateSettings = false, needUpdateRecurringMeet = false)
    }

    /**
     * Sends the reminder interval for the opened meet through updateBinderTime.
     * InviteToMeetCallback resumes after an error too.
     */
    suspend fun awaitUpdateReminder(reminderInterval: Long) {
        suspendCancellableCoroutine<Void?> {
            meetingHelper.updateBinderTime(userBinder, reminderInterval, InviteToMeetCallback(it))
        }
    }

    /** Schedules a new meet from meetInfo, tied to this meet's board; null when it fails. */
    private suspend fun awaitScheduleMeetNew(meetInfo: MeetInfo): UserBinder? =
        suspendCancellableCoroutine {
            // meetInfo's slots are read back as getMeetInfoFromBinder filled them. The board id
            // comes from the opened meet, not from meetInfo.
            meetingHelper.createBinder(meetInfo.meetingName, meetInfo.startDate.time, meetInfo.endDate.time,
                meetInfo.title, userBinder.boardId, meetInfo.hostName, meetInfo.isJoinBeforeHost,
                meetInfo.hostEmail, meetInfo.meetingId, meetInfo.isPrivate, meetInfo.isPassword,
                meetInfo.isWaitingRoomEnabled, null, null, ScheduleMeetCallback(it))
        }

    /**
     * Invites the contacts to the meet before it starts: directly (without an invitation to
     * answer) or not, silently or not, tied to the given original board.
     */
    private suspend fun awaitPreInviteMember(binder: UserBinder, contacts: List<ContactInfo<*>>, inviteDirectly: Boolean,
                                             silent: Boolean, originalBoardId: String?) {
        // An empty list sends no request, so callers may pass lists that filtered down to nothing.
        if (contacts.isEmpty()) {
            return
        }
        suspendCancellableCoroutine<Void?> {
            // The target is the meet's own meetSessionKey, and toInvitees sorts the contacts into
            // the id lists.
            meetingHelper.inviteMembers(binder, binder.meetSessionKey, toInvitees(contacts), inviteDirectly, silent,
                originalBoardId, InviteToMeetCallback(it))
        }
    }

    /**
     * Same as awaitPreInviteMember, but with no original board id.
     */
    suspend fun awaitAddMembers(binder: UserBinder, contacts: List<ContactInfo<*>>, inviteDirectly: Boolean, silent: Boolean) {
        awaitPreInviteMember(binder, contacts, inviteDirectly, silent, null)
    }

    /** Removes the members one by one through the meet's own interactor. */
    suspend fun awaitRemoveMembers(binder: UserBinder, users: List<BoardUser?>) {
        // The opened meet (compared with equals) reuses meetInteractor; any other meet gets a
        // freshly loaded interactor.
        val interactor = if (binder == userBinder) meetInteractor else awaitInitInteractor(binder)
        for (user in users) {
            // Null entries are skipped and never sent.
            if (user == null) {
                continue
            }
            // Each removal is awaited before the next one starts.
            suspendCancellableCoroutine<Void?> { interactor.removeMember(user, RemoveMemberCallback(it)) }
        }
        // This is an identity check, so meetInteractor itself is never cleaned up here, while a
        // freshly loaded interactor always is.
        if (interactor !== meetInteractor) {
            interactor.cleanup()
        }
    }

    /** Records the meet's current session key as the key of the series it started. */
    private suspend fun awaitUpdateOriginalSessionKeyPre(binder: UserBinder, sessionKey: String) {
        // InviteToMeetCallback only serves to resume here; an error is logged and attachView
        // carries on.
        suspendCancellableCoroutine<Void?> {
            meetingHelper.updateOriginalSessionKey(binder, sessionKey, InviteToMeetCallback(it))
        }
    }

    /**
     * The contacts as meet invitees, by the first of user id, unique id, email and phone number
     * each has; teams by their team id.
     */
    private fun toInvitees(contacts: List<ContactInfo<*>>): InviteesVO {
        val userIds = ArrayList<String>()
        val uniqueIds = ArrayList<String>()
        val emails = ArrayList<String>()
        val phoneNumbers = ArrayList<String>()
        val teamIds = ArrayList<String>()
        for (contact in contacts) {
            val target = contact.target
            // A UserTeam adds its groupId, and a board-member-type BoardUser adds its userGroup's
            // groupId, or nothing when userGroup is null. Neither falls through to the id checks.
            if (target is UserTeam) {
                teamIds.add(target.groupId)
                continue
            }
            if (target is BoardUser && target.isBoardMemberType) {
                target.userGroup?.let { teamIds.add(it.groupId) }
                continue
            }
            when {
                !StringUtils.isNullOrEmpty(contact.userId2) -> userIds.add(contact.userId2)
                !StringUtils.isNullOrEmpty(contact.key) -> uniqueIds.add(contact.key)
                !StringUtils.isNullOrEmpty(contact.email2) -> emails.add(contact.email2)
                !StringUtils.isNullOrEmpty(contact.phoneNumber) -> phoneNumbers.add(contact.phoneNumber)
            }
        }
        val invitees = InviteesVO()
        invitees.userIds = userIds
        invitees.uniqueIds = uniqueIds
        invitees.emails = emails
        invitees.setPhoneNumbers(phoneNumbers)
        invitees.teamIds = teamIds
        return invitees
    }

    /**
     * Saves an edit of a single meet: removed members go first, then the changed fields, then
     * the added contacts and the reminder; the screen closes at the end.
     */
    override fun showMemberSelection(meetInfo: MeetInfo, allContacts: List<ContactInfo<*>>,
                                     selectedMembers: List<ContactInfo<*>>, allMembers: List<BoardUser>) {
        launch {
            meetEnded = true
            view?.showLoading()
            // The removals run on the opened meet, so they use meetInteractor, and they are
            // awaited before the update is sent.
            if (allMembers.isNotEmpty()) {
                awaitRemoveMembers(userBinder, allMembers)
            }
            // With needUpdateSettings true, the four options are sent even when unchanged.
            awaitUpdateMeetInfo(userBinder, getMeetChanges(meetInfo),
                needUpdateSettings = true, needUpdateRecurringMeet = false)
            // Added contacts are invited neither directly nor silently, and with no original
            // board.
            awaitAddMembers(userBinder, selectedMembers, false, false)
            // meetingId holds the reminder interval, so equal values send no reminder request.
            if (meetInfo.meetingId != userBinder.reminderTime) {
                awaitUpdateReminder(meetInfo.meetingId)
            }
            view?.hideLoading()
            view?.notifyMeetUpdated(false)
            view?.onMeetClosed()
        }
    }

    /** Saves an edit of the whole series (RecurringMeetUpdateAllCoroutine). */
    override fun showMembersDialog(meetInfo: MeetInfo, allContacts: List<ContactInfo<*>>, selectedMembers: List<BoardUser>) {
        launch {
            // The series update runs as its own object, which is given this presenter, the
            // contacts and the edited meetInfo.
            RecurringMeetUpdateAllCoroutine(this@MeetFlowEditPresenter, allContacts, selectedMembers, meetInfo).run()
        }
    }

    /**
     * Saves an edit of one date of a recurring meet: that date becomes a meet of its own with the
     * edited fields and the members who stay, plus the added contacts, and the date is taken out
     * of the series.
     */
    override fun saveRecurringMeet(meetInfo: MeetInfo, addedContacts: List<ContactInfo<*>>,
                                   removedMembers: List<BoardUser>, saveType: Int) {
        launch {
            meetEnded = true
            view?.showLoading()
            // Clearing the rule and exclusion slots makes the new meet a single date rather than a
            // new series.
            meetInfo.setHostEmail(null)
            meetInfo.setDescription("")
            val newMeet = awaitScheduleMeetNew(meetInfo)
            // If scheduling fails, no invites go out and the series keeps this date, but the view
            // is still notified and closed.
            if (newMeet != null) {
                val members: MutableList<ContactInfo<*>> = ArrayList()
                for (boardUser in visibleMembers) {
                    // Kept members exclude disabled users, the current user and anyone in
                    // removedMembers, matched by equals. They are invited silently, while
                    // addedContacts are invited with silent false.
                    if (boardUser.isDisabled || boardUser.isMyself || removedMembers.contains(boardUser)) {
                        continue
                    }
                    members.add(ContactInfo(boardUser))
                }
                awaitPreInviteMember(newMeet, members, false, true, userBinder.getBoardId())
                awaitPreInviteMember(newMeet, addedContacts, false, false, userBinder.getBoardId())
                // The false argument only changes the log line; the date is excluded from the
                // series the same way as when deleting.
                awaitTagThisDateInOriginalRecurringMeet(false)
            }
            view?.hideLoading()
            view?.notifyMeetUpdated(false)
            view?.onMeetClosed()
        }
    }

    /** The changed fields of a meet update; null fields are left as they are. */
    class MeetChanges {
        var topic: String? = null
        var agenda: String? = null
        var timezone: String? = null
        var startTime: Date? = null
        var endTime: Date? = null
        var rrule: String? = null
        var exDates: String? = null
        var autoRecording: Boolean? = null
        var isPrivate: Boolean? = null
        var isPassword: Boolean? = null
        var waitingRoom: Boolean? = null
    }

    /** Resumes on success; an error is logged and the update steps go on. */
    private class UpdateMeetCallback(private val continuation: CancellableContinuation<Void?>) :
        Callback<UserBinder> {
        override fun onSuccess(response: UserBinder) {
            continuation.resume(null, null)
        }

        override fun onError3(errCode: Int, message: String) {
            Log.e("MeetFlowEditPresenterImpl", "updateMeet errorCode{} message{}", errCode, message)
            continuation.resume(null, null)
        }
    }

    /** Resumes with the scheduled meet, or with null when scheduling fails. */
    private class ScheduleMeetCallback(private val continuation: CancellableContinuation<UserBinder?>) :
        Callback<UserBinder> {
        override fun onSuccess(response: UserBinder) {
            continuation.resume(response, null)
        }

        override fun onError3(errCode: Int, message: String) {
            Log.e("MeetFlowEditPresenterImpl", "scheduleMeet errorCode{} message{}", errCode, message)
            continuation.resume(null, null)
        }
    }

    /**
     * Orders by BinderUtil.getSortKey in ascending order and returns only the sign of the
     * difference. For example, keys 5 and 9 give -1, and equal keys give 0.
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
     * Resumes on success and on error; an error is logged and the removals go on.
     */
    private class RemoveMemberCallback(private val continuation: CancellableContinuation<Void?>) :
        Callback<Void> {
        override fun onSuccess(data: Void?) {
            continuation.resume(null, null)
        }

        override fun onError3(errCode: Int, message: String) {
            Log.e("MeetFlowEditPresenterImpl", "removeMember errorCode{} message{}", errCode, message)
            continuation.resume(null, null)
        }
    }

    /**
     * Hands the interactor to awaitInitInteractor on the first onOfflineChanged, whatever the
     * offline flag says. Every other listener event is ignored.
     */
    private class MeetLoadCallback(
        private var continuation: CancellableContinuation<BinderInteractor?>,
        private val binder: BinderInteractor
    ) : BinderInteractor.BinderListener {
        override fun onOfflineChanged(offline: Boolean) {
            // Once resumed, the continuation is no longer active, so a later offline change cannot
            // resume it a second time.
            if (continuation.isActive) {
                continuation.resume(binder, null)
            }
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
     * Shared by the invite, reminder and original-key requests. It resumes on success and, after
     * logging, on error, so each of those awaits returns.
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

    private class RetrieveTeamsCallback(internal var continuation: CancellableContinuation<List<BoardUser>?>) :
        Callback<List<BoardUser>> {

        /**
         * Hands the retrieved team list to the continuation.
         */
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

    private class RetrieveMembersCallback(internal var continuation: CancellableContinuation<List<BoardUser>?>) :
        Callback<List<BoardUser>> {

        /**
         * Hands the retrieved member list to the continuation.
         */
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

    /**
     * Both outcomes are logged at debug level and resume with null, so a delete never stops the
     * caller's sequence.
     */
    private class DeleteNormalMeetCallback(private val continuation: CancellableContinuation<Void?>) :
        Callback<UserBinder> {
        override fun onError3(errCode: Int, message: String) {
            Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
            continuation.resume(null, null)
        }

        override fun onSuccess(response: UserBinder) {
            Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
            continuation.resume(null, null)
        }
    }

    /**
     * Success resumes the fetch with the meets; on error awaitFetchAllMeetsHasSameMeetTag returns null.
     */
    private class FetchSameTagMeetsCallback(private val continuation: CancellableContinuation<Collection<UserBinder>?>) :
        Callback<Collection<UserBinder>> {

        override fun onError3(errCode: Int, message: String) {
            Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onError{}", message)
            continuation.resume(null, null)
        }

        override fun onSuccess(response: Collection<UserBinder>) {
            Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onCompleted")
            continuation.resume(response, null)
        }

    }
}
