package workflow

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import org.json.JSONArray
import org.json.JSONObject

/**
 * One step of an action being built on the client: who is assigned, its place in the order, its
 * step group and the buttons (actions) the assignee gets. Sent as an element of "steps" when the
 * transaction is created.
 */
class ActionStep {
    var assignee: User2? = null

    /** Position in the flow; steps sharing a number run in parallel (100, 200, ...). */
    var orderNumber: Int = 0

    /** 0 shows the step's actions as buttons ("button" style); any other value shows none. */
    var style: Int = 10

    var type: Int = 0

    var status: Int = 0

    var stepGroupId: String? = null

    var actions: MutableList<BinderTransaction.StepAction> = ArrayList()

    var sequence: Int
        get() = orderNumber
        set(value) {
            orderNumber = value
        }

    var groupUuid: String?
        get() = stepGroupId
        set(value) {
            stepGroupId = value
        }

    val ccFlag: Int
        get() = style

    /**
     * A team assignee is sent as assignee_team_id, anyone else as assignee_user_id, as the
     * workflow interactor writes steps.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("order_number", orderNumber.toString())
        val contact = assignee
        if (contact is BoardUser && contact.isBoardMemberType) {
            put("assignee_team_id", contact.groupId)
        } else {
            put("assignee_user_id", contact?.userId ?: "")
        }
        put("actions", JSONArray().apply { actions.forEach { put(it.toJson()) } }.toString())
        if (style == 0) {
            put("action_style", "button")
        }
        put("type", type)
        put("status", status)
        stepGroupId?.let { put("step_group_id", it) }
    }

    override fun toString(): String {
        return "ActionStep(assignee=$assignee, orderNumber=$orderNumber, style=$style, type=$type, " +
                "status=$status, stepGroupId=$stepGroupId, actions=${actions.size})"
    }
}
