package app.common

import com.belrazo.binder.model.ApprovalMode
import com.belrazo.binder.model.ExecutionMode
import com.belrazo.binder.model.StepGroup
import org.json.JSONArray
import workflow.ActionStep

/**
 * What an action screen edits before it is committed: the action's type, title, description, due
 * date, reminder, custom folder, steps and step groups. TransactionListInteractorImpl sends it
 * with CREATE_TRANSACTION.
 *
 * Screens read some fields under other names (flowType, code, ttl, stepLimit and stepTimeout for
 * type, the last two set by the acknowledgement and file request models; name for title; content
 * and note for description; ...): those hand on to the one field.
 */
class DueDateOptions {
    @JvmField var type: Int = 0
    @JvmField var subType: String? = null
    @JvmField var title: String? = ""
    @JvmField var description: String? = ""

    /** The due date (expiration_date) in milliseconds; 0 means none. */
    @JvmField var dueDate: Long = 0L
    var reminderTime: Long = 0L

    @JvmField var useCustomFolder: Boolean = false
    @JvmField var customFolderName: String? = null
    @JvmField var customData: String? = null
    @JvmField var card: String? = null
    var sourceTag: String? = null

    val steps: MutableList<ActionStep> = ArrayList()
    val stepGroups: MutableList<StepGroup> = ArrayList()

    var executionMode: ExecutionMode? = ExecutionMode.SEQUENTIAL
    var approvalMode: ApprovalMode? = ApprovalMode.ALL


    var isCompleted: Boolean = false
    var allowCompletedEdit: Boolean = false
    var reopen: Boolean = false

    /** When set, the object-state alerts before editing are skipped. */
    var skipStatusCheck: Boolean = false

    /** Set when steps or assignees changed after the action started. */
    var outgoingsChanged: Boolean = false

    var flowType: Int
        get() = type
        set(value) { type = value }

    var actionType: Int
        get() = type
        set(value) { type = value }

    var code: Int
        get() = type
        set(value) { type = value }

    var ttl: Int
        get() = type
        set(value) { type = value }

    var stepLimit: Int
        get() = type
        set(value) { type = value }

    var stepTimeout: Int
        get() = type
        set(value) { type = value }

    var name: String?
        get() = title
        set(value) { title = value }

    var content: String?
        get() = description
        set(value) { description = value }

    var note: String?
        get() = description
        set(value) { description = value }

    var remindDate: Long
        get() = reminderTime
        set(value) { reminderTime = value }

    var customFolderEnabled: Boolean
        get() = useCustomFolder
        set(value) { useCustomFolder = value }

    var hasCustomFolder: Boolean
        get() = useCustomFolder
        set(value) { useCustomFolder = value }

    var customFolder: Boolean
        get() = useCustomFolder
        set(value) { useCustomFolder = value }

    val actionSteps: MutableList<ActionStep>
        get() = steps

    var signingOrder: ExecutionMode?
        get() = executionMode
        set(value) { executionMode = value }

    var completionType: ApprovalMode?
        get() = approvalMode
        set(value) { approvalMode = value }

    // isCompleted's setter already has the JVM name setCompleted.
    @set:JvmName("setCompletedValue")
    var completed: Boolean
        get() = isCompleted
        set(value) { isCompleted = value }

    var needToReopen: Boolean
        get() = reopen
        set(value) { reopen = value }

    var pt: Boolean
        get() = reopen
        set(value) { reopen = value }

    fun stepsJson(): JSONArray = JSONArray().apply { steps.forEach { put(it.toJson()) } }

    /** Null when the action has no step groups, so the request leaves "step_groups" out. */
    fun stepGroupsJson(): JSONArray? {
        if (stepGroups.isEmpty()) return null
        return JSONArray().apply { stepGroups.forEach { put(it.toJson()) } }
    }

    override fun toString(): String {
        return "DueDateOptions(type=$type, subType=$subType, title=$title, dueDate=$dueDate, " +
                "reminderTime=$reminderTime, useCustomFolder=$useCustomFolder, steps=$steps, " +
                "stepGroups=$stepGroups, executionMode=$executionMode, approvalMode=$approvalMode)"
    }
}
