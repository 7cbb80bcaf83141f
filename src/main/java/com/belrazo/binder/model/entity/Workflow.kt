/*
 * Presents a workflow entity's stored fields as typed values, most of them reread from the base
 * entity on each call rather than kept as a snapshot. Steps and milestones come from id lists and
 * are wrapped once per id in private caches, so repeated reads return the same WorkflowStep and
 * WorkflowMilestone objects. Variables and roles are parsed from JSON array strings on every
 * access, and the role maps and the assignee list are built on top of those readers.
 */
package com.belrazo.binder.model.entity

import android.text.TextUtils
import app.util.CollectionUtils
import com.belrazo.binder.model.interactor.Variable
import org.json.JSONArray

class Workflow : EntityBase {

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId) {}

    /**
     * Keyed by step id; entries are never removed, so a step dropped from the list stays cached
     * and is reused if its id returns.
     */
    private val stepCache = mutableMapOf<String, WorkflowStep>()
    private val milestoneCache = mutableMapOf<String, WorkflowMilestone>()

    constructor() : super() {}

    val activeSteps: List<WorkflowStep>
        get() {
            val ret = ArrayList<WorkflowStep>()
            // Calls steps on each access, so the result follows the current id list and its order.
            for (step in steps) {
                if (step.isVisible()) {
                    ret.add(step)
                }
            }
            return ret
        }

    val steps: List<WorkflowStep>
        get() {
            val stepIds = getStringList("steps")
            return if (CollectionUtils.isEmpty(stepIds)) {
                mutableListOf<WorkflowStep>()
            } else stepIds.mapTo(mutableListOf()) {
                // Example: ids [a, b, a] give three entries, and both a positions hold the same
                // cached object.
                var step: WorkflowStep? = stepCache[it]
                if (step == null) {
                    step = WorkflowStep(objectId, it)
                    stepCache[it] = step
                }
                step
            }
        }

    val milestones: List<WorkflowMilestone>
        get() {
            val milestoneIds = getStringList("milestones")
            return if (CollectionUtils.isEmpty(milestoneIds)) {
                mutableListOf<WorkflowMilestone>()
            } else milestoneIds.mapTo(mutableListOf()) {
                var milestone: WorkflowMilestone? = milestoneCache[it]
                if (milestone == null) {
                    milestone = WorkflowMilestone(objectId, it)
                    milestoneCache[it] = milestone
                }
                milestone
            }
        }

    val variables: List<Variable>
        get() {
            val jsonArrayString = getString("variables")
            // An empty string skips parsing and yields an empty list; text that is not a valid
            // JSON array makes the JSONArray constructor throw JSONException.
            if (!TextUtils.isEmpty(jsonArrayString)) {
                val ret = mutableListOf<Variable>()
                val jsonArray = JSONArray(jsonArrayString)
                for (i in 0 until jsonArray.length()) {
                    // Elements that are not objects are skipped; missing keys read as empty
                    // strings and a missing resolved flag reads as false.
                    val jsonObject = jsonArray.optJSONObject(i) ?: continue
                    val name = jsonObject.optString("name")
                    val label = jsonObject.optString("label")
                    val type = jsonObject.optString("type")
                    val stringValue = jsonObject.optString("string_value")
                    val resolved = jsonObject.optBoolean("resolved")
                    val customData = jsonObject.optString("custom_data")
                    val referTo = jsonObject.optString("refer_to")
                    ret.add(Variable(name, label, type, stringValue, resolved, customData, referTo))
                }
                return ret
            }
            return emptyList<Variable>()
        }

    val sequence: Long
        get() = getLong("sequence")

    val roles: List<WorkflowRole>
        get() {
            val rolesString = getString("roles")
            if (!rolesString.isNullOrEmpty()) {
                val jsonArray = JSONArray(rolesString)
                // Follows the same parsing rules as variables: entries that are not objects are
                // dropped and absent keys read as empty strings.
                val roles = ArrayList<WorkflowRole>(jsonArray.length())
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    if (jsonObject != null) {
                        val roleName = jsonObject.optString("name")
                        val roleLabel = jsonObject.optString("label")
                        val roleStringValue = jsonObject.optString("string_value")
                        val role = WorkflowRole(roleName, roleLabel, roleStringValue)
                        roles.add(role)
                    }
                }
                return roles
            }
            return emptyList<WorkflowRole>()
        }

    // roleName ==> roleLabel
    val roleLabels: Map<String, String>
        get() {
            // If two roles share a name, the later role's label wins.
            return roles.associate { it.roleName to it.roleLabel }
        }

    // roleName ==> roleStringValue
    val roleStringValues: Map<String, String?>
        get() {
            return roles.associate { it.roleName to it.getRoleStringValue() }
        }

    val lastUsedTime: Long
        get() = getLong("last_used_timestamp")

    val welcomeMessage: String
        get() = getString("welcome_msg")

    val name: String
        get() = getString("name")

    val totalSteps: Int
        get() = getInt("total_steps")

    val totalStepsAll: Int
        get() = getInt("total_steps_all")

    val processedSteps: Int
        get() = getInt("processed_steps")

    val status: Int
        get() = getInt("status")

    val isProcessInParallel: Boolean
        get() = getBoolean("process_in_parallel")

    val lastModifiedTime: Long
        get() = getLong("last_modified_time")

    private val creatorLazy: BoardUser by lazy { BoardUser(objectId, getString("creator")) }
    val createdTime: Long
        get() = getLong("created_time")
    private val isTemplateLazy: Boolean by lazy { TextUtils.isEmpty(getString("template_board_id")) }

    val isTemplate: Boolean
        get() = getBoolean("is_template")

    val allSteps: List<BoardUser>
        get() {
            // Keeps insertion order, so each assignee appears once, as BoardUser equality decides,
            // in the order first met across the steps.
            val all = mutableSetOf<BoardUser>()
            steps.forEach { step ->
                all.addAll(step.getActiveAssignees())
            }
            return all.toList()
        }

    /** Status 20 is a completed workflow (30 is a canceled one). */
    val isCompleted: Boolean
        get() = status == 20
}
