/*
 * Holds the inputs of a meeting request and turns them into an ordered participant list.
 * buildParticipants starts from the explicit participants, adds each assignee that no participant
 * matches by user id, stores the assignee ids in displayNames and then sorts with the comparator.
 * The comparator reads displayNames, so the assignee ordering only works once buildParticipants
 * has set that list.
 */
package com.belrazo.mepsdk.meeting

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.contact2.ContactInfo

data class MeetInputData (
    var duration: Int = 0,
    var scheduleWindow: Int = 0,
    var session: CreateMeetRequest.Session? = null,
    var creator: User2? = null,
    var host: User2? = null,
    var assigneeList: List<User2>? = null,
    var participants: MutableList<ContactInfo<*>>? = null
    ){
    /**
     * Assignee ids used by the comparator: the group id for board-member assignees, otherwise the
     * user id.
     */
    private var displayNames: List<String> = ArrayList()
    // Host first, then assignees, then the current user, then by display name
    private val comparator = Comparator { c1: ContactInfo<*>, c2: ContactInfo<*> ->
        val myUserId = MyProfileInteractorImpl.getInstance().getSettings().getUserId()
        // Example: with host "h", assignee "a" and current user "m", the contacts sort as h, a, m,
        // then the rest by display name.
        if (c1.userId2 == host?.userId && c2.userId2 != host?.userId ) return@Comparator -1
        if (c2.userId2 == host?.userId && c1.userId2 != host?.userId ) return@Comparator 1
        if (displayNames.contains(c1.userId2) && !displayNames.contains(
                c2.userId2)) return@Comparator -1
        if (displayNames.contains(c2.userId2) && !displayNames.contains(
                c1.userId2)) return@Comparator 1
        if (c1.userId2 == myUserId && c2.userId2 != myUserId) return@Comparator -1
        if (c2.userId2 == myUserId && c1.userId2 != myUserId) return@Comparator 1
        // When either display name is null the result is 1, whatever the order of the arguments.
        if (c1.displayName != null && c2.displayName != null) {
            c1.displayName!!.compareTo(c2.displayName!!)
        } else 1
    }

    fun hasGroupAssignee(): Boolean {
        if (!assigneeList.isNullOrEmpty()) {
            for (u in (assigneeList)!!) {
                // A board-member assignee counts as a group assignee.
                if (u is BoardUser && u.isBoardMemberType) {
                    return true
                }
            }
        }
        return false
    }

    fun buildParticipants(): List<ContactInfo<*>>{
        val participantsInfoList: MutableList<ContactInfo<*>> = ArrayList()
        if (!participants.isNullOrEmpty()) {
            participantsInfoList.addAll(participants!!)
        }

        assigneeList?.forEach { assignee ->
            val participantInfo =
                participants?.find { u -> u.userId2 == assignee.userId }
            // Assignees are checked only against the original participants, not against assignees
            // already added here.
            if (participantInfo == null) {
                participantsInfoList.add(ContactInfo.fromUser(assignee))
            }
        }
        displayNames = assigneeList?.map {
            if (it is BoardUser && it.isBoardMemberType){
                it.groupId
            }else{
                it.userId
            }
        }?: ArrayList()
        participantsInfoList.sortWith(comparator)

        return participantsInfoList
    }
}
