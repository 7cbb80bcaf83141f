/*
 * Resolves the participants of a transaction-backed meeting and pushes them to the presenter's
 * view. loadTransactionContacts gathers user ids from the request's host, the transaction's step
 * assignees and the request participants, then reshapes them according to transMode. In a
 * coroutine it turns those ids into ContactInfo objects through queryUserObjectByIds, which tries
 * the sync manager or biz group, then the binder's members, and finally builds local contacts from
 * the request. Depending on the transaction status, it either shows the contacts and may follow
 * with a second update carrying calendar busy time, or fetches the started meeting's binder and
 * reports whether the current user is in it.
 */
package com.belrazo.mepsdk.transaction2

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.callback.ResultCallback
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.helpers.MeetJsonUtils
import com.belrazo.mepsdk.meeting.CreateMeetRequest
import com.belrazo.mepsdk.meeting.MrAvailability
import com.belrazo.mepsdk.meeting.queryBusyTime
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log
import app.feed.CoreManager
import app.feed.TeamAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.parceler.Parcels
import binder.steps.StepRowViews
import app.binder.support.BinderFetcher
import app.util2.StringUtils
import java.util.Calendar

/**
 * 根据 ids 拉取用户对象
 */
suspend fun queryUserObjectByIds(
    presenter: TransactionPresenter2,
    requestWrap: CreateMeetRequest,
    ids: List<String>,
    binder: BinderEntity,
): List<ContactInfo<*>> {
    // The result is built in a fixed order: resolved users first, then unresolved ids as named
    // local contacts, then one Google contact per non-empty participant email, then one local
    // contact per non-empty participant phone.
    val list: MutableList<ContactInfo<*>> = ArrayList<ContactInfo<*>>()
    // Holds ids that no lookup resolved and that are not in the binder's deleted list; each one
    // later becomes a LocalContact named from the request.
    val unBinderIds: MutableList<String> = ArrayList<String>()

    if (!ids.isEmpty()) {
        // Users are collected in lookup order, not in the order of ids: users found in the first
        // pass come before users found among the binder members.
        var internalUsers: MutableList<User2> = ArrayList<User2>()

        // When the current user's settings are not internal, each id is resolved synchronously.
        // The user's own id maps to the profile settings; any other id tries getMember, then
        // findBizMember, then findBizMemberByKey. A null from all three leaves the id for the
        // binder pass.
        if(!MyProfileInteractorImpl.getInstance().settings.isInternal){
            for(id in ids){
                val user = if(id == MyProfileInteractorImpl.getInstance().settings.userId){
                    MyProfileInteractorImpl.getInstance().settings
                }else{
                    val syncManager = CoreManager.getInstance().syncManager
                    syncManager.getMember(id)
                        ?: (syncManager.findBizMember(id) ?: syncManager.findBizMemberByKey(id))
                }
                if(user != null){
                    internalUsers.add(user)
                }
            }

            // ids 与 internalUsers 对比
            if (internalUsers.size < ids.size) {
                // 筛选未在用户列表找到的 id
                val unFindIds = mutableListOf<String>()
                // Ids are matched by exact userId equality. Example: ids [a, b, c] with only a
                // found leaves [b, c]; if the binder holds b, then c goes on to the deleted-member
                // filter and, unless deleted, ends up as a local contact.
                for (id in ids) {
                    if (!internalUsers.map { it.userId }.contains(id)) {
                        unFindIds.add(id)
                    }
                }

                val binderMembers = findBinderMembers(binder, unFindIds)
                // The size check only decides whether a leftover pass is needed; the binder
                // members are added in both branches.
                if (binderMembers.size == unFindIds.size) {
                    internalUsers.addAll(binderMembers)
                } else {
                    internalUsers.addAll(binderMembers)
                    // unFind
                    val unFindIds2 = mutableListOf<String>()
                    for (id in unFindIds) {
                        if (!binderMembers.map { it.userId }.contains(id)) {
                            unFindIds2.add(id)
                        }
                    }
                    // Ids on the binder's deletedSrUsers list are dropped here, so deleted members
                    // produce no contact at all.
                    unBinderIds.addAll(removeDeletedMembers(binder, unFindIds2))
                }
            }
        }else{
            // 先查 bizGroup 成员，不全则根据 userId 查 binder 中的 member
            val bqBizGroupMembers = queryBizGroupMembers(ids)
            // A null result from a fetch error and a partial result both fall through to the
            // binder lookup; a null result makes every id count as unfound.
            if (bqBizGroupMembers != null && bqBizGroupMembers.size == ids.size) {
                internalUsers.addAll(bqBizGroupMembers)
            }else{
                bqBizGroupMembers?.let { internalUsers.addAll(it) }
                // 筛选未在用户列表找到的 id
                val unFindIds = mutableListOf<String>()
                for (id in ids) {
                    // The != true check treats a null member list the same as a missing id.
                    if (bqBizGroupMembers?.map { it.userId }?.contains(id) != true) {
                        unFindIds.add(id)
                    }
                }
                val binderMembers = findBinderMembers(binder, unFindIds)
                if (binderMembers.size == unFindIds.size) {
                    internalUsers.addAll(binderMembers)
                } else {
                    internalUsers.addAll(binderMembers)
                    // unFind
                    val unFindIds2 = mutableListOf<String>()
                    for (id in unFindIds) {
                        if (!binderMembers.map { it.userId }.contains(id)) {
                            unFindIds2.add(id)
                        }
                    }
                    unBinderIds.addAll(removeDeletedMembers(binder, unFindIds2))
                }
            }
        }
        for (user in internalUsers) {
            list.add(ContactInfo.fromUser(user))
        }
    }

    // participants 对象
    val googleMails = requestWrap.participants?.mapNotNull { it.email}?.filter { it.isNotEmpty() }
    // Emails and phones come from every request participant, independent of which ids were
    // resolved, so one participant can appear both as a user and as an email or phone contact.
    val phones = requestWrap.participants?.mapNotNull { it.phone}?.filter { it.isNotEmpty() }

    for (id in unBinderIds){
        val vo = LocalContact().apply {
            // The host takes precedence: when the id matches the host, the name comes from the
            // host even if a participant shares the id.
            val isHost = requestWrap.host?.id == id
            if (isHost){
                name = requestWrap.host?.name ?: ""
                userId = requestWrap.host?.id ?: ""
            }else{
                name = requestWrap.participants?.find { it.id == id }?.name ?: ""
                // If no participant has the id, both name and userId stay empty strings.
                userId = requestWrap.participants?.find { it.id == id }?.id ?: ""
            }
        }

        list.add(ContactInfo.fromLocalContact(vo))
        Log.d("TransactionContractUtil", "queryUserObjectByIds: unFindIds -> ${vo.name}")
    }

    googleMails?.map {
        val vo = GoogleContact().apply {
            email = it
        }
        list.add(ContactInfo.fromGoogleContact(vo))
    }

    phones?.map {
        val vo = LocalContact().apply {
            phoneNum = it
        }
        list.add(ContactInfo.fromLocalContact(vo))
    }
    return list
}

// 没有 binder 时原样返回，否则去掉已被删除的成员
suspend fun filterDeletedMembers(
    presenter: TransactionPresenter2,
    ids: List<String>,
    binder: BinderEntity?,
): List<String> {
    // A null binder skips the deleted-member filter and returns the caller's list object itself.
    if (binder == null) {
        return ids
    }
    return removeDeletedMembers(binder, ids)
}

/**
 * queryMeetByMeetId：true 找不到会话，false 加载失败
 */
private suspend fun queryMeetByMeetId(presenter: TransactionPresenter2, meetId: String): WrapMeetResult =
    suspendCancellableCoroutine { continuation ->
        BinderFetcher.fetchBinder(meetId, object : ResultCallback<UserBinder> {
            // Both error cases resolve with a null meet and differ only in the boolean. Error code
            // 7 gives true and any other code gives false; the caller passes this value on as the
            // isDelete flag.
            override fun onError(errorCode: Int, errorMsg: String) {
                Log.e(
                    "TransactionContractUtil",
                    "queryMeetByMeetId: errorCode={}, errorMsg={}",
                    errorCode,
                    errorMsg
                )
                if (errorCode == 7) {
                    continuation.resume(WrapMeetResult(null, true), null)
                } else {
                    continuation.resume(WrapMeetResult(null, false), null)
                }
            }

            // A successful callback may still carry a null binder; the caller then treats the
            // current user as not a participant.
            override fun onCompleted(binder: UserBinder?) {
                Log.d("TransactionContractUtil", "queryMeetByMeetId: completed")
                continuation.resume(WrapMeetResult(binder), null)
            }
        })
    }

private suspend fun queryBizGroupMembers(ids: List<String>): List<BizGroupMember>? =
    suspendCancellableCoroutine { continuation ->
        CoreManager.getInstance().syncManager.fetchMembersByIds(
            ids,
            object : Callback<List<BizGroupMember>> {
                // Errors are turned into null so the caller falls back to binder members instead
                // of failing.
                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }

                override fun onSuccess(response: List<BizGroupMember>) {
                    continuation.resume(response, null)
                }
            })
    }

// 筛选 binder 中的成员
private fun findBinderMembers(binder: BinderEntity, ids: List<String>): List<User2> {
    // Members are returned in the binder's order, not in the order of ids; a null member list
    // yields an empty list.
    val list = mutableListOf<User2>()
    val members = binder.members
    members?.let {
        list.addAll(
            members.filter {
                ids.contains(it.userId)
            }
        )
    }
    return list
}

// 去掉已被删除的成员
private fun removeDeletedMembers(binder: BinderEntity, ids: List<String>): List<String> {
    // The input order and any duplicate ids are kept; only ids matching a deleted user's userId
    // are removed.
    val list = mutableListOf<String>()
    ids.forEach { id ->
        if (!binder.deletedSrUsers.map { it.userId }.contains(id)) {
            list.add(id)
        }
    }
    return list
}

/**
 * 加载参与者
 */
fun TransactionPresenter2.loadTransactionContacts(
    coroutineScope: CoroutineScope,
    transMode: Int,
    arguments: Bundle,
) {
    // baseObject must be a non-null BinderTransaction.
    val requestWrap = MeetJsonUtils.parseMeetRequest((baseObject!! as BinderTransaction).customData)

    // 参与者 id
    val ids: MutableList<String> = ArrayList<String>()

    // Holds the last board-member-type step assignee, which may be replaced in mode 101 by a
    // UserTeam taken from the assigned roles. It is later inserted into the contact list and
    // drives the team-membership check before the busy-time query.
    var team: EntityBase? = null

    // 主持人
    if (!requestWrap.host?.id.isNullOrEmpty()){
        // The host id goes in first, so it leads the id list ahead of step assignees and
        // participants.
        requestWrap.host?.id?.let {
            ids.add(it)
        }
    }

    // 当前用户
    val currentUserId = MyProfileInteractorImpl.getInstance().settings.userId

    // 是否有可分配负责人的步骤
    val steps = (baseObject as BinderTransaction).steps

    // This is computed before the loop and serves as the starting value for whether to query busy
    // time.
    val isStepIn = steps.any {
        StepRowViews.isAssignable(it.assignee)
    }

    for (step in steps) {
        // Board-member assignees are not added as ids; if several steps have one, the last step's
        // assignee wins.
        if (step.assignee.isBoardMemberType) {
            // 团队负责人
            team = step.assignee
        } else {
            val assigneeId = step.assignee.userId
            if (!ids.contains(assigneeId)) {
                ids.add(assigneeId)
            }
        }
    }

    requestWrap.participants?.let {
        for (user in it) {
            val id: String = user.id ?: ""
            // Empty ids are skipped, and the contains checks keep ids unique across host,
            // assignees and participants.
            if (id.isNotEmpty() && !ids.contains(id)) {
                ids.add(id)
            }
        }
    }

    // With transMode 100 no users are looked up. Each id that contains a label key becomes a
    // WorkflowRole contact, other ids are dropped, and the view receives the list as final before
    // the method returns.
    if (transMode == 100) {
        // 用角色标签替换参与者
        val placeRoleUserList: MutableList<ContactInfo<*>> = ArrayList<ContactInfo<*>>()
        // The class-typed getParcelable overload exists from API 33; older versions use the
        // untyped call.
        val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("workflow_role_labels", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("workflow_role_labels")
        }
        val placeRoleLabelsMap: Map<String, String>? = Parcels.unwrap(parcelable)

        for (id in ids) {
            if (placeRoleLabelsMap != null) {
                for (key in placeRoleLabelsMap.keys) {
                    // Matching is by substring, and the first key in the map's iteration order
                    // that the id contains wins. Example: with the map {role1: Reviewer}, the id
                    // "xx_role1" yields a WorkflowRole built from key role1 and label Reviewer.
                    if (!StringUtils.isNullOrEmpty(id) && id.contains(key)) {
                        val label = placeRoleLabelsMap[key]

                        val contactInfo = ContactInfo.fromWorkflowRole(
                            WorkflowRole(key, label!!, null)
                        )

                        placeRoleUserList.add(contactInfo)

                        break
                    }
                }
            }
        }

        getView().showTransactionInfo(
            requestWrap,
            null,
            null,
            false,
            false,
            placeRoleUserList,
            true
        )
        return
    }

    // With transMode 101 the id list is replaced by the user ids assigned to the roles that the
    // ids contain. Ids with no matching role, or whose role maps to null, are dropped; a role
    // assigned to a UserTeam sets team instead of adding an id.
    if (transMode == 101) {
        // 将角色 id 替换为已分配的用户 id
        val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("workflow_assigned_roles", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("workflow_assigned_roles")
        }
        val oldRoleUserMap: Map<String, ContactInfo<*>>? = Parcels.unwrap(parcelable)
        val roleUserIds: MutableList<String> = ArrayList<String>()

        for (id in ids) {
            if (oldRoleUserMap != null) {
                for (roleName in oldRoleUserMap.keys) {
                    if (!StringUtils.isNullOrEmpty(id) && id.contains(roleName)) {
                        val role = oldRoleUserMap[roleName]
                        if (role != null) {
                            if (role.target is UserTeam) {
                                team = role.target as UserTeam
                                break
                            }
                            roleUserIds.add(role.userId)
                        }
                        break
                    }
                }
            }
        }
        // The list is replaced in place because the participant check and the coroutine below both
        // read this same list.
        ids.clear()
        ids.addAll(roleUserIds)
    }

    //不是参与者不能查会议
    var isNotParticipant = !ids.contains(currentUserId)

    //填充数据并异步查找用户信息
    coroutineScope.launch {
        // Only statuses 10 and 30 produce a view update; any other status leaves the view
        // untouched.
        val status = (baseObject as BinderTransaction).status
        if (status == 10) {
            // Busy time is queried only when some step is assignable. It is switched off when the
            // last workflow exists and its status is not 10, the transaction is a mock, or its
            // workflow step type is 50; mode 101 forces the query on regardless.
            var isQueryBusyTime = isStepIn

            val lastWorkflow = binderObject.lastWorkflow
            if (lastWorkflow != null) {
                if (lastWorkflow.status != 10 || (baseObject as BinderTransaction).isMock || (baseObject as BinderTransaction).workflowStep.getType() == 50) {
                    isQueryBusyTime = false
                }
            }

            if (transMode == 101) {
                isQueryBusyTime = true
            }

            //去掉占位角色
            val placeHolderUserIds = mutableListOf<String>()
            // Placeholder ids are set aside before the user lookup so they are not looked up as
            // users; they come back below as role contacts.
            ids.forEach {
                if (WorkflowUtil.isPlaceholder(it)) {
                    placeHolderUserIds.add(it)
                }
            }

            ids.removeAll(placeHolderUserIds)
            val objects = mutableListOf<ContactInfo<*>>().apply {
                addAll(
                    queryUserObjectByIds(
                        this@loadTransactionContacts,
                        requestWrap,
                        ids,
                        binderObject
                    )
                )
            }

            val labelsParcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("workflow_role_labels", Parcelable::class.java)
            } else {
                arguments.getParcelable<Parcelable>("workflow_role_labels")
            }
            val lastPaceHolderLabelMap: Map<String, String>? = Parcels.unwrap(labelsParcelable)

            // A placeholder adds a role contact only when the last workflow has a role whose name
            // the id contains, and the first such role is used. Without a last workflow, nothing
            // is added.
            placeHolderUserIds.forEach { placeHolderId ->
                //是占位角色
                binderObject.lastWorkflow?.let { workflow ->
                    val lastRole = workflow.roles.firstOrNull { placeHolderId.contains(it.roleName) }

                    if (lastRole != null) {
                        objects.add(ContactInfo.fromWorkflowRole(lastRole))//占位角色赋值participant
                    }
                }
            }

            // The team goes at index 1, right after the first contact, or at index 0 when the list
            // is empty.
            team?.run {
                objects.add(
                    if (objects.isNotEmpty()) 1 else 0,
                    ContactInfo.fromEntity(this)
                )
            }

            // 没有名称的联系人用角色标签补全
            if (transMode == 102) {
                // In mode 102 only LocalContact entries with an empty name are filled, using the
                // first role label key contained in their userId. Contacts with no matching key
                // keep their empty name.
                for (contactInfo in objects) {
                    if (contactInfo.target is LocalContact) {
                        val name = (contactInfo.target as LocalContact).name
                        if (!name.isNullOrEmpty()) {
                            continue
                        }
                        val roleLabels: Map<String, String> = binderObject.lastWorkflow.roleLabels
                        for (key in roleLabels.keys) {
                            val roleId = (contactInfo.target as LocalContact).userId
                            if (!StringUtils.isNullOrEmpty(roleId) && roleId.contains(key)) {
                                (contactInfo.target as LocalContact).name = roleLabels[key]
                                break
                            }
                        }
                    }
                }
            }

            //第一次更新参与者
            getView().showTransactionInfo(
                requestWrap,
                emptyList<MrAvailability>(),
                null,
                false,
                isNotParticipant,
                objects,
                !isQueryBusyTime
            )

            // The first update passed !isQueryBusyTime as its last argument; the second update
            // below carries the busy time and passes true.
            if (isQueryBusyTime) {
                val teamAssignee = team
                if (teamAssignee != null && teamAssignee is BoardUser) {
                    //判断当前用户是不是该团队成员
                    val teamId = (teamAssignee as BoardUser).teamId
                    // The current user is added only for the busy-time query; isNotParticipant was
                    // computed earlier and does not change here.
                    if (TeamAccess.isTeamMember(teamId) && !ids.contains(currentUserId)) {
                        //添加当前用户为参与者
                        ids.add(currentUserId)
                    }
                }

                //查日程冲突
                val calendarBusyTime = fetchTransactionObjects(
                    this@loadTransactionContacts,
                    coroutineScope,
                    requestWrap,
                    ids
                )

                getView().showTransactionInfo(
                    requestWrap,
                    calendarBusyTime,
                    null,
                    false,
                    isNotParticipant,
                    objects,
                    true
                )
            }
        } else if (status == 30) {
            //已开启会议
            val meetsField = requestWrap.session
            // The request must carry a session with a non-null session key; the binder fetched
            // with that key is the meeting.
            val meetResult = queryMeetByMeetId(this@loadTransactionContacts, meetsField!!.sessionKey!!)
            // The current user counts as a non-participant when the meeting could not be loaded or
            // when none of its participants has the current user's id.
            isNotParticipant = if (meetResult.meet != null) {
                meetResult.meet?.participants?.firstOrNull {
                    it.userId == MyProfileInteractorImpl.getInstance().settings.userId
                } == null
            } else {
                true
            }
            //更新参与者

            getView()?.showTransactionInfo(
                requestWrap,
                null,
                meetResult.meet,
                meetResult.isDelete,
                isNotParticipant,
                null,
                true
            )

            // setUserBinder is called only when a view is attached and the meeting was loaded.
            if(getView() != null && meetResult.meet != null){
                setUserBinder(meetResult.meet!!)
            }
        }
    }
}

private suspend fun fetchTransactionObjects(
    presenter: TransactionPresenter2,
    scope: CoroutineScope?,
    requestWrap: CreateMeetRequest,
    ids: List<String>,
): List<MrAvailability>? {
    // The coroutine resolves with the busy-time list only if the transaction status is still 10
    // when the result arrives; an error resolves it with null.
    return suspendCancellableCoroutine { continuation ->
        //查询
        val fromTime = System.currentTimeMillis() + 60 * 60 * 1000L * 2
        // 截止到可预约范围最后一天的 23:59:59.999
        val calendar = Calendar.getInstance()
        // The window ends at fromTime plus scheduleWindow, moved to the last millisecond of that
        // day in the device's default time zone. Example: at 09:00 with a three-day window,
        // fromTime is 11:00 today (2 hours is 7,200,000 ms) and toTime is 23:59:59.999 three days
        // later.
        calendar.timeInMillis = requestWrap.scheduleWindow + fromTime
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val toTime = calendar.timeInMillis

        // scope must be non-null here, and the request's duration is passed on unchanged.
        queryBusyTime(
            scope!!,
            ids,
            fromTime,
            toTime,
            requestWrap.duration,
            { busyTime ->
                if ((presenter.baseObject as BinderTransaction).status == 10) {
                    continuation.resume(busyTime, null)
                }
            },
            { _, _ ->
                continuation.resume(null, null)
            }
        )
    }
}
