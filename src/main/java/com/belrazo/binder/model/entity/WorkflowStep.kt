/*
 * Wraps one workflow step, reading each property from stored fields by key through the EntityBase
 * accessors. Beyond plain reads, it turns stored id lists into BoardUser and WorkflowOutgoing
 * objects under the same objectId. It also maps the step type plus the base_object id to a
 * BinderTransaction, Task or SignatureFile. getTitle and getSubtitle read through that base
 * object, so their type lists must agree with the ones in baseObject for the casts to hold.
 * Nothing is cached here, so each call rereads the fields.
 */
package com.belrazo.binder.model.entity

import android.text.TextUtils
import app.util.CollectionUtils

open class WorkflowStep : EntityBase {
    constructor(objectId: String?, id: String?) : super(objectId, id) {}

    constructor() : super("", "") {}

    /**
     * Turns each stored assignee id into a BoardUser under this step's objectId, keeping list
     * order; an empty list yields an immutable empty list.
     */
    fun getAssignees(): List<BoardUser> {
        var data = getStringList("assignees")
        return if (CollectionUtils.isEmpty(data)) {
            emptyList()
        } else {
            var assignees = ArrayList<BoardUser>()
            for (userId in data) {
                // Ids wrapped as ${...} also get themselves as override id: for example "${owner}"
                // gets setOverrideUserId("${owner}"), while "u1" becomes a plain BoardUser.
                if (userId.startsWith("\${") && userId.endsWith("}")) {
                    var user = BoardUser(objectId, userId)
                    user.setOverrideUserId(userId)
                    assignees.add(user)
                } else {
                    assignees.add(BoardUser(objectId, userId))
                }
            }
            assignees
        }
    }

    /**
     * Same list as getAssignees minus users whose isPlaceholderId() is true, so it is never longer
     * than getAssignees.
     */
    fun getActiveAssignees(): List<BoardUser> {
        return getAssignees().filter { user ->
            !user.isPlaceholderId()
        }
    }

    fun getAssigneesVarName(): List<String> {
        return getStringList("assignees_var_name")
    }

    fun getSequence(): Long {
        return getLong2("sequence")
    }

    fun getStatus(): Int {
        return getInt("status")
    }

    fun getTmpBoardId(): String {
        return getString("tmp_board_id")
    }

    fun getTmpBoardViewToken(): String {
        return getString("tmp_board_view_token")
    }

    fun getWorkflow(): String {
        return getString("workflow")
    }

    fun isParentAbStepCompleted(): Boolean {
        return getBoolean("is_parent_ab_step_completed")
    }

    fun isAbMainBranch(): Boolean {
        return getBoolean("is_ab_main_branch")
    }

    open fun isDeleted(): Boolean {
        return getBoolean("is_deleted")
    }

    fun isParallelWithPrevStep(): Boolean {
        return getBoolean("is_parallel_with_prev_step")
    }

    /**
     * Status 60 is the only value treated as completed.
     */
    fun isCompleted(): Boolean {
        return getStatus() == 60
    }

    /**
     * Built anew on every read: a non-empty base_object id plus the step type picks the entity
     * class, which gets that id and this step's objectId; an empty id or an unlisted type gives
     * null.
     */
    val baseObject: EntityBase?
        get() {
            var objectId = getString("base_object")
            if (!TextUtils.isEmpty(objectId)) {
                when (getType()) {
                    // Step types backed by a transaction
                    20, 30, 31, 40, 41, 70, 72, 73, 74 -> {
                        var bt = BinderTransaction()
                        bt.setId(objectId!!)
                        bt.setObjectId(this.objectId)
                        return bt
                    }
                    60 -> {
                        var task = Task()
                        task.setId(objectId!!)
                        task.setObjectId(this.objectId)
                        return task
                    }
                    50 -> {
                        var sigFile = SignatureFile()
                        sigFile.setId(objectId!!)
                        sigFile.setObjectId(this.objectId)
                        return sigFile
                    }
                }
            }
            return null
        }

    fun getIntegrationName(): String {
        return getString("integration_name")
    }

    fun getTransactionSubType(): String {
        return getString("transaction_sub_type")
    }

    /**
     * Returns an empty string when there is no base object, and baseObject is rebuilt on each
     * access here. Type 74 is not listed, so it falls to else, where the is-check still finds the
     * BinderTransaction that baseObject builds for 74 and returns its title.
     */
    fun getTitle(): String {
        var title = ""
        if (baseObject != null) {
            when (getType()) {
                20, 30, 31, 40, 41, 70, 72, 73 -> {
                    title = (baseObject as BinderTransaction).getTitle()
                }
                60 -> {
                    title = (baseObject as Task).getName()
                }
                50 -> {
                    title = (baseObject as SignatureFile).getName()
                }
                else -> {
                    if (baseObject is BinderTransaction) {
                        title = (baseObject as BinderTransaction).getTitle()
                    }
                }
            }
        }
        return title
    }

    /**
     * Types 72, 73 and 74 reach the else branch, which yields the transaction subtitle just as the
     * listed types do, since baseObject builds a BinderTransaction for them.
     */
    fun getSubtitle(): String {
        var description = ""
        if (baseObject != null) {
            when (getType()) {
                20, 30, 31, 40, 41, 70 -> {
                    description = (baseObject as BinderTransaction).getSubTitle()
                }
                60 -> {
                    description = (baseObject as Task).getNote()
                }
                50 -> {
                    description = (baseObject as SignatureFile).getDescription()
                }
                else -> {
                    if (baseObject is BinderTransaction) {
                        description = (baseObject as BinderTransaction).getSubTitle()
                    }
                }
            }
        }
        return description
    }

    fun isUndeletableAbMainBranch(): Boolean {
        return getBoolean("is_undeletable_ab_main_branch")
    }

    fun isVisible(): Boolean {
        return getBoolean("is_visible")
    }

    /**
     * Defaults to false; subclasses may override it, as they may isDeleted and getCreatedTime.
     */
    open fun isRemovable(): Boolean {
        return false
    }

    open fun getCreatedTime(): Long {
        return getLong2("created_time")
    }

    fun getType(): Int {
        return getInt("type")
    }

    fun getClientUuid(): String {
        return getString("client_uuid")
    }

    fun getName(): String {
        return getString("name")
    }
    /**
     * Float.MAX_VALUE is passed as the fallback for a step without order_number, which places such
     * a step after every finite value in an ascending sort.
     */
    open val orderNumber: Float
        get() = getFloat("order_number", Float.MAX_VALUE)
    /**
     * Each stored outgoing id becomes a WorkflowOutgoing under this step's objectId, keeping list
     * order; an empty list yields a new mutable ArrayList.
     */
    fun getOutgoings(): List<WorkflowOutgoing> {
        var strOutgoings = getStringList("outgoings")
        return if (CollectionUtils.isEmpty(strOutgoings)) {
            ArrayList<WorkflowOutgoing>()
        } else {
            var outgoings = ArrayList<WorkflowOutgoing>(strOutgoings.size)
            for (out in strOutgoings) {
                outgoings.add(WorkflowOutgoing(objectId, out))
            }
            outgoings
        }
    }

    fun getActionCount(): Int {
        return getInt("action_count")
    }
}
