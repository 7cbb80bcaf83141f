/*
 * Drives edits and live subscriptions for one workflow through the binder SDK. init stores the
 * workflow and two listeners, and every request built afterwards takes its object id and item id
 * from that workflow, so init has to run first or those ids go out null. Each change to roles,
 * steps, milestones, order numbers, status or outgoing links builds an ApiRequest with a random
 * request id and hands it to startRequestAsync, whose reply is mapped onto a Callback or an
 * onDone/onFail pair. Steps, milestones and roles use subscriptions keyed by a stored id: one
 * handler fills stepsById or milestonesById and answers the loader's callback, the other turns
 * add, update and delete entries into listener calls.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.util.Log
import apimodel.ApiRequest
import apimodel.ApiResponse
import apimodel.ResponseData
import rpc.BinderService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Keeps per-workflow state between calls; calling init again replaces the workflow but leaves the
 * id maps and live subscriptions as they are.
 */
class BinderWorkflowInteractor : WorkflowInteractor {

    /**
     * Fetched on first use rather than at construction, so creating the interactor does not call
     * SdkManager.
     */
    private val binderSdk by lazy { SdkManager.getSdk() }
    /**
     * Role listeners; the roles subscription exists while this set is non-empty, opened by the
     * first addListener and closed, with the set emptied, by unsubscribeRoles.
     */
    private val listeners: MutableSet<Releasable> = mutableSetOf()

    private var workflow: Workflow? = null

    /**
     * Each id is both the request id of a subscribe request and the key passed to fetchData, so
     * replies can be routed back; null means no live subscription of that kind.
     */
    private var stepsSubscriptionId: String? = null
    private var milestonesSubscriptionId: String? = null
    private var rolesSubscriptionId: String? = null

    private var stepsListener: WorkflowListener? = null
    private var milestonesListener: MilestoneListener? = null

    /**
     * Caches shared by the response handlers, which fill them, and the update handlers, which diff
     * against them; listeners receive these same instances.
     */
    private val stepsById: MutableMap<String, WorkflowStep> = mutableMapOf()
    private val milestonesById: MutableMap<String, WorkflowMilestone> = mutableMapOf()

    /**
     * Only stores references; it sends nothing and opens no subscription.
     */
    override fun init(workflow: Workflow?,
                      listener: WorkflowListener?,
                      milestoneListener: MilestoneListener?) {
        this.workflow = workflow
        this.stepsListener = listener
        this.milestonesListener = milestoneListener
    }

    /**
     * Cancels all three subscriptions; unsubscribeRoles also empties the role listeners, while
     * stepsById and milestonesById keep their entries.
     */
    override fun reset() {
        unsubscribeSteps()
        unsubscribeMilestones()
        unsubscribeRoles()
    }

    override fun assignRoles(roleName2UserIds: MutableMap<String, String>,
                             roleName2TeamIds: MutableMap<String, String>,
                             callback: Callback<Void?>?) {
        // Users and teams go into one UPDATE array and a team entry differs only by is_team true.
        // Example: {"A" to "u1"} and {"B" to "t9"} give
        // [{name:A,string_value:u1},{name:B,string_value:t9,is_team:true}]; a role name present in
        // both maps is sent twice.
        val block: (req: ApiRequest) -> Unit = { req ->
            val roleUpdateList = JSONArray()
            roleName2UserIds.forEach { (roleName, userId) ->
                roleUpdateList.put(
                        JSONObject()
                                .put("name", roleName)
                                .put("string_value", userId)
                )
            }
            roleName2TeamIds.forEach { (roleName, teamId) ->
                roleUpdateList.put(
                        JSONObject()
                                .put("name", roleName)
                                .put("string_value", teamId)
                                .put("is_team", true)
                )
            }
            req.addDataItem("UPDATE", roleUpdateList)
        }
        // The block runs inside updateVariable, after the workflow ids are set on the request and
        // before it is sent.
        updateVariable(callback, block)
    }

    override fun removeAssignees(roleLabels: MutableList<String>, callback: Callback<Void?>?) {
        updateVariable(callback) { req ->
            val labels = JSONArray()
            // Each label is added as a new variable under a freshly generated lowercase UUID name,
            // so calling this twice with the same labels adds two separate sets of entries.
            roleLabels.forEach { roleLabel ->
                val name = UUID.randomUUID().toString().lowercase()
                labels.put(JSONObject().put("name", name).put("label", roleLabel))
            }

            req.addDataItem("ADD", labels)
        }
    }

    override fun addListener(listener: Releasable) {
        listeners.add(listener)
        // Only the first listener starts the roles subscription; later ones just join the set.
        if (rolesSubscriptionId == null) {
            subscribeRoles2()
        }
    }

    override fun removeStep(step: WorkflowStep, callback: Callback<Void?>?) {
        // Only step.id is sent; stepsById is not touched here, so the cached entry stays until a
        // DELETE update for that id arrives.
        val req = ApiRequest("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("step_id", step.id)

        Log.i(TAG, "removeFlowStep(), req={}", req)
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onStepRemoved(
                    callback,
                    resp,
                    id
            )
        }
    }

    override fun loadSteps(callback: Callback<MutableList<WorkflowStep>?>?) {
        Log.d(TAG, "subscribeSteps: ")
        // Drops any earlier steps subscription first so only one steps id is live; the new id is
        // registered with fetchData before setLoginRequest receives the request, so its replies
        // can be routed.
        unsubscribeSteps()

        val req = ApiRequest("RETRIEVE_LIST")
        stepsSubscriptionId = UUID.randomUUID().toString()
        // Replies for this id reach onError, which applies incremental changes to stepsById, and
        // onRequestFailed, which loads the list and answers callback.
        binderSdk.fetchData(stepsSubscriptionId, object : BinderService.RequestFailureCallback {
            override fun onError(response: ApiResponse, requestId: String) {
                handleStepsUpdates2(response)
            }

            override fun onRequestFailed(response: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleStepsResponse2(response, callback)
            }
        })
        req.setRequestId(stepsSubscriptionId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.setSubscribe(true)
        req.addDataItem("property", "steps")

        Log.i(TAG, "subscribeSteps(), req={}", req)
        binderSdk.setLoginRequest(req)
    }

    override fun removeListener(listener: Releasable) {
        listeners.remove(listener)
        // Closes the roles subscription once the set is empty and an id is live, which also
        // happens when the listener removed was never added.
        if (listeners.isEmpty() && rolesSubscriptionId != null) {
            unsubscribeRoles()
        }
    }

    /**
     * Changes the label of one existing role variable, found by name, through the shared variable
     * update path.
     */
    fun updateRole(roleName: String, roleLabel: String, callback: Callback<Void?>?) {
        updateVariable(callback) { req: ApiRequest ->
            val label = JSONArray().put(
                    JSONObject().put("name", roleName).put("label", roleLabel)
            )
            req.addDataItem("UPDATE", label)
        }
    }

    /**
     * Each new variable carries only a name; an empty list still sends a request with an empty ADD
     * array.
     */
    fun addRoles(roleNames: List<String>, callback: Callback<Void?>?) {
        updateVariable(callback) { req: ApiRequest ->
            val roles = JSONArray()
            roleNames.forEach { roles.put(JSONObject().put("name", it)) }
            req.addDataItem("ADD", roles)
        }
    }

    /**
     * Deletes one variable by name through the same update path.
     */
    fun deleteRole(roleName: String, callback: Callback<Void?>?) {
        updateVariable(callback) { req: ApiRequest ->
            req.addDataItem("DELETE", JSONArray().put(JSONObject().put("name", roleName)))
        }
    }

    /**
     * Creates a milestone on the current workflow and reports the outcome through
     * onMilestoneCreated.
     */
    fun createMilestone(data: NewMilestoneData, callback: Callback<Void?>?) {
        Log.d(TAG, "createMilestone: ")

        val req = ApiRequest("ADD_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("name", data.title)
        // Description is left out when null or empty; order_number is sent as the string form of
        // orderNum.
        if (!TextUtils.isEmpty(data.description)) {
            req.addDataItem("description", data.description)
        }
        req.addDataItem("order_number", data.orderNum.toString())

        Log.d(TAG, "createMilestone: req={}", req)
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onMilestoneCreated(
                    callback,
                    resp,
                    id
            )
        }
    }

    /**
     * Sends only the fields that differ from the milestone object, compared with != so null versus
     * an empty string counts as a change. Example: same name and description "a" changed to "b"
     * sends just description "b" plus milestone_id; if nothing differs only milestone_id is sent.
     */
    fun updateMilestone(milestone: WorkflowMilestone,
                        newName: String?,
                        newDescription: String?,
                        callback: Callback<Void?>?) {
        Log.d(TAG, "updateMilestone: newTitle=" + newName + ", newDescription=" + newDescription)

        val req = ApiRequest("UPDATE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)

        if (milestone.name != newName) {
            Log.d(TAG, "updateMilestone: name changed")
            req.addDataItem("name", newName)
        }

        if (milestone.description != newDescription) {
            Log.d(TAG, "updateMilestone: description changed")
            req.addDataItem("description", newDescription)
        }

        req.addDataItem("milestone_id", milestone.id)
        Log.d(TAG, "updateMilestone: req={}", req)

        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onMilestoneUpdated(
                    callback,
                    resp,
                    id
            )
        }
    }

    /**
     * Deletes by milestone id only; milestonesById is changed only when a DELETE update arrives
     * through the subscription.
     */
    fun removeMilestone(milestone: WorkflowMilestone, callback: Callback<Void?>?) {
        Log.d(TAG, "removeMilestone: ")

        val req = ApiRequest("DELETE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("milestone_id", milestone.id)

        Log.i(TAG, "removeMilestone(), req={}", req)
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onMilestoneRemoved(
                    callback,
                    resp,
                    id
            )
        }
    }

    /**
     * Same pattern as loadSteps, on the milestones property, with its own id and caches, so both
     * subscriptions can run side by side.
     */
    fun subscribeMilestones(callback: Callback<MutableList<WorkflowMilestone>?>?) {
        Log.d(TAG, "subscribeMilestones: ")
        unsubscribeMilestones()

        val req = ApiRequest("RETRIEVE_LIST")
        milestonesSubscriptionId = UUID.randomUUID().toString()
        binderSdk.fetchData(milestonesSubscriptionId, object : BinderService.RequestFailureCallback {
            override fun onError(response: ApiResponse, requestId: String) {
                handleMilestonesUpdates2(response)
            }

            override fun onRequestFailed(response: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleMilestonesResponse(response, callback)
            }

        })

        req.setRequestId(milestonesSubscriptionId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.setSubscribe(true)
        req.addDataItem("property", "milestones")

        Log.i(TAG, "subscribeMilestones(), req={}", req)
        binderSdk.setLoginRequest(req)
    }

    /**
     * Returns an empty list, not null, when init got no workflow; otherwise the workflow's own
     * milestones list, not milestonesById.
     */
    fun getMilestones(): List<WorkflowMilestone>? {
        return if (workflow == null) {
            Log.w(TAG, "getMilestones: invalid workflow!")
            emptyList<WorkflowMilestone>()
        } else {
            workflow!!.milestones
        }
    }

    /**
     * Reads activeSteps from the workflow, which is kept apart from stepsById built by the
     * subscription.
     */
    fun getSteps(): List<WorkflowStep>? {
        return if (workflow == null) {
            Log.w(TAG, "getSteps: invalid workflow!")
            emptyList<WorkflowStep>()
        } else {
            workflow!!.activeSteps
        }
    }

    /**
     * Unlike the step and milestone calls, the workflow id travels as the workflow_id data item
     * rather than as the item id; the reply goes to onDone or onFail through onOrderUpdateResult.
     */
    fun updateFlowStatus(newStatus: Int, onDone: (() -> Unit)?, onFail: ((Int, String) -> Unit)?) {
        Log.d(TAG, "updateFlowStatus: newStatus=" + newStatus)

        val req = ApiRequest("UPDATE_WORKFLOW_STATUS")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(this.workflow?.objectId)
        req.addDataItem("workflow_id", workflow?.id)
        req.addDataItem("workflow_status", newStatus)
        req.addParam("supress_feed", true)

        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onOrderUpdateResult(
                    onDone, onFail,
                    resp,
                    id
            )
        }
    }

    fun addFlowStep(step: WorkflowStep, data: NewWorkflowStepData, callback: Callback<Void?>?) {
        val req = ApiRequest("ADD_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("type", data.type)
        req.addDataItem("tmp_board_id", data.tempBinderId)
        req.addDataItem("tmp_board_view_token", data.viewToken)
        // With no insertAfterStepId an empty string is sent, and parallel placement defaults to
        // false when unset.
        req.addDataItem("insert_after_step_id", data.insertAfterStepId ?: "")
        req.addDataItem("is_parallel_with_prev_step", data.parallelWithPrevStep ?: false)

        // outgoing is added only when data carries outgoings.
        data.outgoings?.let { outgoings ->
            req.addDataItem("outgoing", outgoings)
        }

        // A type not listed falls to else, which only logs; the request is still sent with the
        // common fields and no action payload.
        when (data.type) {
            50 -> {
                // actionObj is cast according to the type code, so an object of another class
                // throws ClassCastException here, before anything is sent.
                val sigFile = data.actionObj as SignatureFile
                val esign = JSONObject()
                req.addDataItem("name", sigFile.name)
                // Any exception while filling esign is logged and swallowed, so a partly built
                // esign object is still sent.
                try {
                    esign.put("name", sigFile.name)
                    esign.put("description", sigFile.description)
                    esign.put("due_date", sigFile.dueDate)
                    esign.put("sequence", sigFile.sequence)
                    val signees = JSONArray()
                    val sigs = sigFile.fetchSignees()
                    for (sig_it in sigs) {
                        val sigJson = JSONObject()
                        sigJson.put("sequence", sig_it.sequence)
                        val contact = sig_it.actor
                        val userId = contact?.userId
                        // Each signee is routed by its actor's user id: null or empty goes out as
                        // assignee_team_id from the group id, otherwise as assignee_user_id.
                        if (TextUtils.isEmpty(userId)) {
                            sigJson.put("assignee_team_id", contact.getGroupId())
                        } else {
                            sigJson.put("assignee_user_id", userId)
                        }
                        signees.put(sigJson)
                    }
                    // signees is never null here, so the array is always included, empty when
                    // there are no signees.
                    esign.putOpt("signees", signees)
                } catch (e: Exception) {
                    Log.w(TAG, "", e)
                }
                req.addDataItem("esign", esign.toString())
            }
            60 -> {
                val task = data.actionObj as BinderTodo

                req.addDataItem("name", task.name)
                val todo = JSONObject()
                try {
                    // Name, note and due date are added only when set; a due date of 0 counts as
                    // none.
                    if (!TextUtils.isEmpty(task.name)) {
                        todo.put("name", task.name)
                    }
                    if (task.note != null) {
                        todo.put("note", task.note)
                    }
                    if (task.dueDate != 0L) {
                        todo.put("due_date", task.dueDate)
                    }
                    todo.put("editable_editor_type", task.editableEditorType)
                    todo.put("completable_editor_type", task.completableEditorType)

                    // Only the first assignee is used: a BoardUser with isBoardMemberType is sent
                    // as a team by group id, anyone else as a user, and no assignees yields an
                    // empty assignee_user_id.
                    val contact = if (data.assignees.isNotEmpty()) data.assignees[0] else null
                    if (contact is BoardUser && contact.isBoardMemberType) {
                        todo.put("assignee_team_id", contact.getGroupId())
                    } else {
                        todo.put("assignee_user_id", contact?.userId ?: "")
                    }
                    todo.put("sequence", task.sequence)
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }
                req.addDataItem("todo", todo.toString())
            }
            20,
            30,
            31,
            40,
            41,
            70,
            73,
            74 -> {
                // Transaction types share one payload shape; the name data item is taken from the
                // transaction title.
                val transaction = data.actionObj as BinderTransaction
                req.addDataItem("name", transaction.title)

                val transJson = JSONObject()
                try {
                    if (!TextUtils.isEmpty(transaction.title)) {
                        transJson.put("title", transaction.title)
                    }
                    if (transaction.subTitle != null) {
                        transJson.put("sub_title", transaction.subTitle)
                    }
                    // An expiration date of 0 is treated as none and omitted.
                    if (transaction.getExpirationDate() != 0L) {
                        transJson.put("expiration_date", transaction.getExpirationDate())
                    }
                    if (!TextUtils.isEmpty(data.subType)) {
                        transJson.put("sub_type", transaction.subType)
                    }
                    // The custom folder name is sent only together with has_custom_folder true.
                    if (transaction.hasCustomFolder()) {
                        transJson.put("has_custom_folder", true)
                        transJson.put("custom_folder_name", transaction.getCustomFolderName())
                    }
                    val stepsJson = JSONArray()
                    transJson.put("sequence", transaction.sequence)
                    // Assignees pair with transaction steps by position. Example: three steps and
                    // one assignee give step 0 that assignee and steps 1 and 2 an empty
                    // assignee_user_id.
                    transaction.steps.withIndex().forEach { (index, step) ->
                        val stepJson = JSONObject()
                        stepJson.put("sequence", step.rawSequence)
                        stepJson.put("order_number", step.orderNumber.toString())
                        val contact = if (data.assignees.size > index) data.assignees[index] else null
                        if (contact is BoardUser && contact.isBoardMemberType) {
                            stepJson.put("assignee_team_id", contact.getGroupId())
                        } else {
                            stepJson.put("assignee_user_id", contact?.userId ?: "")
                        }
                        stepJson.put("actions", step.actionsJson)
                        // The type field is written only for steps whose type is 100; other steps
                        // omit it.
                        if (step.getType() == 100) {
                            stepJson.put("type", step.getType())
                        }
                        stepsJson.put(stepJson)
                    }
                    transJson.put("steps", stepsJson)
                    // custom_data is included only when non-empty.
                    if (!TextUtils.isEmpty(data.customData)) {
                        transJson.put("custom_data", data.customData)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }
                req.addDataItem("transaction", transJson.toString())
            }
            else -> {
                Log.w(TAG, "addFlowStepAfter: step type not supported!")
            }
        }

        Log.d(TAG, "addFlowStepAfter: req={}", req)
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onFlowStepAdded(
                    callback,
                    resp,
                    id
            )
        }
    }

    /**
     * An empty list calls onDone at once with no request; otherwise the steps are renumbered in
     * list order and sent together in one batch, with the reply going through onOrderUpdateDone.
     */
    fun updateStepOrderNumbers(steps: List<WorkflowStep>,
                               startOrderNumber: Float,
                               onDone: (() -> Unit)?,
                               onFail: ((Int, String) -> Unit)?) {
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onDone?.invoke()
        } else {
            val req = ApiRequest("BATCH_UPDATE_WORKFLOW_STEP")
            req.setRequestId(UUID.randomUUID().toString())
            req.setObjectId(workflow?.objectId)
            req.setItemId(workflow?.id)

            val orders = JSONArray()
            // Example: startOrderNumber 250 and three steps produce order numbers "350.0", "450.0"
            // and "550.0", since each is written with Float.toString.
            var orderNumber = startOrderNumber
            steps.forEach { step ->
                orderNumber = applyOrderNumber(orderNumber, orders, step)
            }
            req.addDataItem("steps", orders)
            req.addParam("supress_feed", true)
            Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
            binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
                onOrderUpdateDone(onDone, onFail, resp, id)
            }
        }
    }

    // Each step gets an order number 100 above the previous one.
    private fun applyOrderNumber(orderNumber: Float, array: JSONArray, step: EntityBase): Float {
        var orderNumber = orderNumber
        orderNumber += 100.0f
        val order = JSONObject()
        order.put("step_id", step.id)
        order.put("order_number", orderNumber.toString())
        array.put(order)
        return orderNumber
    }

    /**
     * The data array is forwarded unchanged under steps, with the feed suppressed; the reply goes
     * through onOutgoingUpdated.
     */
    fun updateWorkflowOutgoing(data: JSONArray?, callback: Callback<Void?>?) {
        Log.i(TAG, "updateWorkflowOutgoing()")
        val trxFollowUpRequestID = UUID.randomUUID().toString()

        val req = ApiRequest("UPDATE_WORKFLOW_STEP_OUTGOING")
        req.addParam("supress_feed", true)
        req.setRequestId(trxFollowUpRequestID)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("steps", data)

        Log.i(TAG, "updateWorkflowOutgoing(), request={}", req)
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String ->
            onOutgoingUpdated(
                    callback,
                    resp,
                    id
            )
        }
    }

    /**
     * Opens the roles subscription on the workflow's variables property; the id is stored first,
     * so addListener sees a non-null id from this point on.
     */
    private fun subscribeRoles2() {
        rolesSubscriptionId = UUID.randomUUID().toString()
        val req = ApiRequest("RETRIEVE_LIST")
        req.setRequestId(rolesSubscriptionId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("property", "variables")
        req.setSubscribe(true)
        binderSdk.fetchData(rolesSubscriptionId, object : BinderService.RequestFailureCallback {
            // Any reply routed to onError releases every role listener; iterating a copy keeps the
            // loop valid if a listener calls removeListener during release. Replies through
            // onRequestFailed are ignored.
            override fun onError(resp: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeRoles(), resp={}", resp)
                listeners.toList().forEach {
                    it.release()
                }
            }

            override fun onRequestFailed(response: ApiResponse, requestId: String) {}
        })
        Log.d(TAG, "subscribeRoles(), req={}", req)
        binderSdk.setLoginRequest(req)
    }

    /**
     * Sorts each entry of steps into one of three lists by its operation, then calls the listener
     * at most once per list, in the order added, changed, removed. Unknown operations are ignored
     * and nothing happens unless status is SUCCESS.
     */
    private fun handleStepsUpdates2(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }

        Log.d(TAG, "handleStepsUpdates: $response")
        if (response.status === ApiResponse.Status.SUCCESS) {
            val updateList: MutableList<WorkflowStep> = ArrayList()
            val addList: MutableList<WorkflowStep> = ArrayList()
            val deleteList: MutableList<WorkflowStep> = ArrayList()

            response.content.getDataList("steps")?.let { stepsJson ->
                stepsJson.forEach { stepJson ->
                    val stepID = stepJson.getString("id")
                    val operation = stepJson.getString("operation")

                    when (operation) {
                        "ADD" -> {
                            // ADD reuses a cached step with that id instead of creating a second
                            // one, so a repeated ADD reports the same instance again.
                            var step = stepsById[stepID]
                            if (step == null) {
                                step = WorkflowStep(workflow?.objectId, stepID)
                                stepsById[stepID] = step
                            }
                            addList.add(step)
                        }
                        "UPDATE" -> {
                            // UPDATE and DELETE entries for ids not in the cache are dropped
                            // without notice.
                            stepsById[stepID]?.let { step ->
                                updateList.add(step)
                            }
                        }
                        "DELETE" -> {
                            stepsById.remove(stepID)?.let { deletedStep ->
                                deleteList.add(deletedStep)
                            }
                        }
                    }
                }

                if (addList.isNotEmpty()) {
                    stepsListener?.onItemsAdded(addList)
                }
                if (updateList.isNotEmpty()) {
                    stepsListener?.onItemsChanged(updateList)
                }
                if (deleteList.isNotEmpty()) {
                    stepsListener?.onItemsRemoved(deleteList)
                }
            }
        }
    }

    /**
     * Each listed id gets a fresh WorkflowStep that replaces any cached one; the map is not
     * cleared first, so the callback gets every cached step, including ones seen only earlier, in
     * the map's insertion order.
     */
    private fun handleStepsResponse2(response: ApiResponse?, callback: Callback<MutableList<WorkflowStep>?>?) {
        if (null == response) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (response.status === ApiResponse.Status.SUCCESS) {
            response.content.getDataList("steps")?.let { stepsJson ->
                stepsJson.forEach { stepJson ->
                    val stepId = stepJson.getString("id")
                    val step = WorkflowStep(workflow?.objectId, stepId)
                    stepsById[stepId] = step
                }
            }

            callback?.onSuccess(ArrayList<WorkflowStep>(stepsById.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Hands the id to setSessionToken and forgets it; with no live id it does nothing.
     */
    private fun unsubscribeSteps() {
        if (!TextUtils.isEmpty(stepsSubscriptionId)) {
            binderSdk.setSessionToken(stepsSubscriptionId)
            stepsSubscriptionId = null
        }
    }

    private fun unsubscribeMilestones() {
        if (!TextUtils.isEmpty(milestonesSubscriptionId)) {
            binderSdk.setSessionToken(milestonesSubscriptionId)
            milestonesSubscriptionId = null
        }
    }

    /**
     * Calls setSessionToken even when rolesSubscriptionId is already null, and empties listeners
     * so the next addListener subscribes again.
     */
    private fun unsubscribeRoles() {
        binderSdk.setSessionToken(rolesSubscriptionId)
        rolesSubscriptionId = null
        listeners.clear()
    }

    /**
     * Shared path for every role and variable change: sets the workflow ids, lets block add its
     * ADD, UPDATE or DELETE payload, then sends the request and reports through onVariableUpdated.
     */
    private fun updateVariable(callback: Callback<Void?>?, block: (req: ApiRequest) -> Unit) {
        var req: ApiRequest?
        req = ApiRequest("UPDATE_WORKFLOW_VARIABLE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        block.invoke(req)

        Log.d(TAG, "updateVariable, req=$req")
        binderSdk.startRequestAsync(req) { resp: ApiResponse, id: String? ->
            onVariableUpdated(
                    callback,
                    resp,
                    id
            )
        }
    }

    /**
     * Does nothing when callback is null; success is read from resp.isSuccess, while several other
     * handlers compare status with SUCCESS.
     */
    private fun onVariableUpdated(callback: Callback<Void?>?, resp: ApiResponse, requestId: String?) {
        Log.d(TAG, "updateVariable, resp=$resp")
        callback?.let {
            if (resp.isSuccess) {
                callback.onSuccess(null)
            } else {
                callback.onError(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Maps the outgoing update reply to onSuccess or onError with the server's code and message.
     */
    private fun onOutgoingUpdated(callback: Callback<Void?>?, resp: ApiResponse, requestId: String?) {
        Log.i(TAG, "updateWorkflowOutgoing(), response={}", resp)

        if (resp.status === ApiResponse.Status.SUCCESS) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    private fun onMilestoneCreated(callback: Callback<Void?>?, resp: ApiResponse, requestId: String) {
        Log.d(TAG, "createMilestone: resp={}", resp)
        if (resp.isSuccess) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    private fun onMilestoneUpdated(callback: Callback<Void?>?, resp: ApiResponse, requestId: String?) {
        Log.d(TAG, "updateMilestone: resp={}", resp)
        if (resp.isSuccess) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    private fun onMilestoneRemoved(callback: Callback<Void?>?, resp: ApiResponse, requestId: String) {
        if (resp.status === ApiResponse.Status.SUCCESS) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Same diff as the steps handler: the order of the when branches does not matter since each
     * entry carries one operation, and listeners are still called in the order added, updated,
     * removed.
     */
    private fun handleMilestonesUpdates2(response: ApiResponse?) {
        if (null == response) {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleMilestonesUpdates: $response")
        if (response.status === ApiResponse.Status.SUCCESS) {
            val toUpdate: MutableList<WorkflowMilestone> = ArrayList()
            val toAdd: MutableList<WorkflowMilestone> = ArrayList()
            val toDelete: MutableList<WorkflowMilestone> = ArrayList()

            response.content.getDataList("milestones")?.let { milestonesJson ->
                milestonesJson.forEach { milestoneJson ->
                    val milestoneId = milestoneJson.getString("id")
                    val operation = milestoneJson.getString("operation")

                    when (operation) {
                        "UPDATE" -> {
                            milestonesById[milestoneId]?.let { existingMilestone ->
                                toUpdate.add(existingMilestone)
                            }
                        }
                        "ADD" -> {
                            // A repeated ADD reuses the cached milestone rather than creating
                            // another.
                            var newMilestone: WorkflowMilestone? = milestonesById[milestoneId]
                            if (newMilestone == null) {
                                newMilestone = WorkflowMilestone(workflow?.objectId, milestoneId)
                                milestonesById[milestoneId] = newMilestone
                            }
                            toAdd.add(newMilestone)
                        }
                        "DELETE" -> {
                            milestonesById.remove(milestoneId)?.let { deleted ->
                                toDelete.add(deleted)
                            }
                        }
                    }
                }

                if (toAdd.isNotEmpty()) {
                    milestonesListener?.onMilestonesAdded(toAdd)
                }
                if (toUpdate.isNotEmpty()) {
                    milestonesListener?.onMilestonesUpdated(toUpdate)
                }
                if (toDelete.isNotEmpty()) {
                    milestonesListener?.onMilestonesRemoved(toDelete)
                }
            }
        }
    }

    /**
     * Mirrors the steps response handler: fresh milestones replace cached ones by id without
     * clearing the map, and the callback gets all cached milestones.
     */
    private fun handleMilestonesResponse(response: ApiResponse?,
                                         callback: Callback<MutableList<WorkflowMilestone>?>?) {
        if (null == response) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (response.status === ApiResponse.Status.SUCCESS) {
            response.content.getDataList("milestones")?.let { milestonesJson ->
                milestonesJson.forEach { value: ResponseData ->
                    val id = value.getString("id")
                    val milestone = WorkflowMilestone(workflow?.objectId, id)
                    milestonesById[id] = milestone
                }
            }
            callback?.onSuccess(ArrayList<WorkflowMilestone>(milestonesById.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Serves updateFlowStatus: SUCCESS calls onDone, anything else calls onFail with the server's
     * error code and message.
     */
    private fun onOrderUpdateResult(onDone: (() -> Unit)?, onFail: ((Int, String) -> Unit)?,
                                    resp: ApiResponse, requestId: String?) {
        if (resp.status === ApiResponse.Status.SUCCESS) {
            onDone?.invoke()
        } else {
            onFail?.invoke(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Serves updateStepOrderNumbers with the same mapping of SUCCESS to onDone and any other
     * status to onFail.
     */
    private fun onOrderUpdateDone(onDone: (() -> Unit)?, onFail: ((Int, String) -> Unit)?,
                                  resp: ApiResponse, requestId: String?) {
        if (resp.status === ApiResponse.Status.SUCCESS) {
            onDone?.invoke()
        } else {
            onFail?.invoke(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Uses resp.isSuccess to choose between onSuccess and onError.
     */
    private fun onFlowStepAdded(callback: Callback<Void?>?, resp: ApiResponse, requestId: String) {
        Log.d(TAG, "addFlowStepAfter: resp={}", resp)
        if (resp.isSuccess) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Compares status with SUCCESS to choose between onSuccess and onError.
     */
    private fun onStepRemoved(callback: Callback<Void?>?, response: ApiResponse, requestId: String) {
        if (response.status === ApiResponse.Status.SUCCESS) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    companion object {
        private const val TAG = "BinderWorkflowInteractor"
    }

}
