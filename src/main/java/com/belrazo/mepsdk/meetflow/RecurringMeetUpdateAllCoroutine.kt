/*
 * Applies an edit of a recurring meet to its whole series through the presenter's suspending
 * calls, which run one after another with a loading indicator shown until the view is closed. The
 * edited rule is rebuilt from presenter.userBinder and compared with meetInfo.hostEmail to pick a
 * branch. When they differ, the origin binder is updated and every other same-tag meet is deleted.
 * Otherwise the date and time-of-day changes are detected, earlier exception meets are deleted,
 * and the rewritten exclusion dates go into meetInfo.description. The same member removals, info
 * update and member additions are then applied to the origin and to each remaining same-tag meet.
 */
package com.belrazo.mepsdk.meetflow

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.ui.vo.RepeatEntity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.contact2.MeetInfo
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.util.Log
import app.ApplicationDelegate
import app.util2.StringUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class RecurringMeetUpdateAllCoroutine(
    private val presenter: MeetFlowEditPresenter,
    private val contacts: List<ContactInfo<*>>,
    private val boardUsers: List<BoardUser?>,
    private val meetInfo: MeetInfo,
) {
    suspend fun run() {
        presenter.meetEnded = true
        presenter.view?.showLoading()

        var isCurrentMeetDeleted = false
        // Copies of the input lists, so the same members are removed from and added to every meet
        // handled below.
        val allAddContacts = ArrayList(contacts)
        val allRemoveUsers = ArrayList(boardUsers)
        val originalBinder = presenter.userBinder
        // The series snapshot is taken before any delete. When getSameTagBinders returns null, no
        // other meet is touched in either branch.
        val sameTagMeetsExceptOrigin = presenter.getSameTagBinders()?.filter { it != originalBinder }?.toMutableList()

        // This runs before userBinder.rrule is read, so the round trip below parses the rule after
        // any end that has already passed is cleared.
        MeetUtils.clearRepeatEndIfPassed(presenter.userBinder.rrule, meetInfo)
        val repeatManager = ApplicationDelegate.getInstance().icalFactory
        val repeatEntity: RepeatEntity = repeatManager.recurrenceRule.fromRRule(presenter.userBinder.rrule)
        // Parsing and re-serializing through RepeatEntity gives the rule string that the next
        // lines compare.
        val rrule = repeatManager.recurrenceRule.toRRule(repeatEntity)
        val isChangeHost = presenter.canAddMember(meetInfo)
        val isChangeRrule = rrule != meetInfo.hostEmail
        Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll isRruleChange = $isChangeRrule")
        if (isChangeRrule) {
            if (allRemoveUsers.isNotEmpty()) {
                presenter.awaitRemoveMembers(originalBinder, allRemoveUsers)
            }
            // This branch carries no exclusion dates, because the series' other meets are deleted
            // below.
            meetInfo.description = ""
            // An empty meetInfo.hostEmail clears the binder's rule before the info update.
            if (StringUtils.isNullOrEmpty(meetInfo.hostEmail)) {
                presenter.awaitUpdateRRule(presenter.userBinder, "")
            }
            val changeArray = presenter.getMeetChanges(meetInfo)
            presenter.awaitUpdateMeetInfo(originalBinder, changeArray,
                needUpdateSettings = true,
                needUpdateRecurringMeet = false
            )
            if (allAddContacts.isNotEmpty()) {
                presenter.awaitAddMembers(originalBinder, allAddContacts, false, false)
            }
            // the other meets of the series are removed when the recurrence rule changes
            sameTagMeetsExceptOrigin?.forEach {
                if (presenter.originalBinder == it) {
                    isCurrentMeetDeleted = true
                }
                presenter.awaitDeleteNormalMeet(it)
            }
        } else {
            // A change of day alone makes this true, whatever the time of day.
            val isChangeDate = !CountFormatter.isSameDay(meetInfo.startDate.time, presenter.userBinder.meetStartTime)

            val cStart = Calendar.getInstance().apply { time = meetInfo.startDate }
            val cEnd = Calendar.getInstance().apply { time = Date(presenter.userBinder.meetStartTime) }
            // Only hour and minute are compared, so a change of seconds alone counts as no time
            // change.
            val isChangeTime = cStart.get(Calendar.HOUR_OF_DAY) != cEnd.get(Calendar.HOUR_OF_DAY) ||
                    cStart.get(Calendar.MINUTE) != cEnd.get(Calendar.MINUTE)
            val exdatesStr = presenter.userBinder.exdate.replace("EXDATE:", "")
            val exdates = ArrayList<String>()
            // Splitting an empty string would yield a single empty entry, so the list is filled
            // only when text remains after the prefix is stripped.
            if (exdatesStr.isNotEmpty()) {
                exdates.addAll(exdatesStr.split(","))
            }

            Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll isDateChanged = $isChangeDate isTimeChanged = $isChangeTime exDates = $exdatesStr")

            if (isChangeDate) {
                // Exceptions are the non-recurring same-tag meets that start before the new start.
                // They are deleted here and taken out of the snapshot, so the loop below does not
                // update them.
                val deleteExceptions = presenter.getSameTagBinders()?.filter { it != originalBinder }
                    ?.filter { !it.isRecurringMeet }?.filter { it.meetStartTime < meetInfo.startDate.time }
                Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll deleteExceptionMeets = $deleteExceptions")
                if (deleteExceptions != null && sameTagMeetsExceptOrigin != null) {
                    sameTagMeetsExceptOrigin.removeAll(deleteExceptions)
                }
                deleteExceptions?.forEach {
                    if (presenter.originalBinder == it) {
                        isCurrentMeetDeleted = true
                    }
                    val date = CountFormatter.formatDateToString(it.meetStartTime, "yyyyMMdd")
                    // Any exclusion entry that contains the deleted meet's yyyyMMdd day is dropped
                    // from the list.
                    exdates.removeAll { ex -> ex.contains(date) }
                    Log.d("MeetFlowEditPresenterImpl", "$it dateStr = $date")
                    presenter.awaitDeleteNormalMeet(it)
                }
                // The exclusion list is handed over through meetInfo.description, which
                // getMeetChanges then reads.
                meetInfo.description = exdates.joinToString(",")
                Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll meetInfo.description = ${meetInfo.description}")
            }

            if (isChangeTime) {
                val timeStr = CountFormatter.formatDateToString(meetInfo.startDate.time, "HHmmss")
                Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll timeStr = $timeStr")
                val newExdates = ArrayList<String>()
                exdates.forEach {
                    // The date part up to and including "T" is kept and the new time is appended.
                    // With a new start of 09:30, an entry ending in T080000 ends in T093000. An
                    // entry with no "T" gives an indexOf of -1, so it becomes the time string
                    // alone.
                    newExdates.add(it.substring(0, it.indexOf("T") + 1) + timeStr)
                }
                meetInfo.description = newExdates.joinToString(",")
                Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll meetInfo.description = ${meetInfo.description}")
            }

            if (allRemoveUsers.isNotEmpty()) {
                presenter.awaitRemoveMembers(originalBinder, allRemoveUsers)
            }
            // This result sets needUpdateSettings and decides whether each other meet's start, end
            // and exclusion dates are recomputed.
            val isDisableJoinBeforeHost = presenter.isMeetInfoTimeChanged(meetInfo, false)
            // update other info
            val changeArray = presenter.getMeetChanges(meetInfo)
            // Info updates, here and for each series meet, happen only when canAddMember is true.
            if (isChangeHost) {
                presenter.awaitUpdateMeetInfo(originalBinder, changeArray,
                    needUpdateSettings = isDisableJoinBeforeHost,
                    needUpdateRecurringMeet = false
                )
            }
            if (allAddContacts.isNotEmpty()) {
                presenter.awaitAddMembers(originalBinder, allAddContacts, false, false)
            }

            // apply the same changes to the other meets of the series
            val duration = meetInfo.endDate.time - meetInfo.startDate.time
            sameTagMeetsExceptOrigin?.forEach { meet ->
                val interactor = presenter.awaitInitInteractor(meet)
                if (allRemoveUsers.isNotEmpty()) {
                    presenter.awaitRemoveMembers(meet, allRemoveUsers)
                }
                if (isDisableJoinBeforeHost) {
                    // keep the meet's own day, take the new time of day
                    val meetStart = Calendar.getInstance().apply { time = meetInfo.startDate }
                    val meetDay = Calendar.getInstance().apply { time = Date(meet.meetStartTime) }
                    // Year, month and day come from the series meet, while hour and minute come
                    // from the new start. A meet at 08:00 with a new start of 09:30 moves to 09:30
                    // on its own day. With a duration of 3,600,000 ms, it ends at 10:30.
                    meetStart.set(meetDay.get(Calendar.YEAR), meetDay.get(Calendar.MONTH), meetDay.get(Calendar.DAY_OF_MONTH))
                    // The same changeArray object is reused for every meet. Each iteration
                    // overwrites its times and exclusion dates. When no recompute is needed, the
                    // origin's values are sent unchanged.
                    changeArray.startTime = meetStart.time
                    val date = changeArray.startTime!!
                    changeArray.endTime = Date(date.time + duration)
                    if (meet.isRecurringMeet && meet.exdate.isNotEmpty()) {
                        val timeStr = CountFormatter.formatDateToString(meetStart.time.time, "HHmmss")
                        val newExdates = ArrayList<String>()
                        val meetExdatesStr = meet.exdate.replace("EXDATE:", "")
                        val meetExdates = ArrayList<String>()
                        if (meetExdatesStr.isNotEmpty()) {
                            meetExdates.addAll(meetExdatesStr.split(","))
                        }
                        meetExdates.forEach {
                            newExdates.add(it.substring(0, it.indexOf("T") + 1) + timeStr)
                        }
                        changeArray.exDates = newExdates.joinToString(",")
                    } else {
                        // A meet that is not recurring, or has no exclusion dates, gets null
                        // exclusion dates.
                        changeArray.exDates = null
                    }
                }
                if (isChangeHost) {
                    presenter.awaitUpdateMeetInfo(meet, changeArray,
                        needUpdateSettings = isDisableJoinBeforeHost,
                        needUpdateRecurringMeet = false
                    )
                }
                if (allAddContacts.isNotEmpty()) {
                    presenter.awaitAddMembers(meet, allAddContacts, false, false)
                }
                interactor.cleanup()
            }
        }

        // The reminder is updated only when meetInfo.meetingId differs from the binder's
        // reminderTime.
        if (meetInfo.meetingId != presenter.userBinder.reminderTime) {
            presenter.awaitUpdateReminder(meetInfo.meetingId)
        }
        if (presenter.view != null) {
            presenter.view?.hideLoading()
        }
        // After loading is hidden, the view is told about the update with false and then closed.
        presenter.view?.notifyMeetUpdated(false)
        presenter.view?.onMeetClosed()
    }
}
