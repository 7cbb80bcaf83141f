/*
 * Holds the state for creating or editing an acknowledgement, which is a transaction whose steps
 * carry a single acknowledge action with a force-reading flag. retrieveDataFromTemplate loads that
 * flag from an existing transaction, and prepareActionData and getStepInfo build the action from
 * it. stepsChanged compares the stored flag with the current one. fillObjStepActionsRequest writes
 * a changed flag into a step's JSON request.
 */
package com.belrazo.mepsdk.acknowledge

import android.text.TextUtils
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.action.rebuildStepGroups
import com.belrazo.util.Log
import workflow.ActionStep
import org.json.JSONArray
import org.json.JSONObject

class AcknowledgementViewModel : TransactionViewModel() {
    /**
     * Set by the attachment review switch in AdditionalOptionsFragment; both fragments force it
     * back to false when hasUnmappedFiles reports no files.
     */
    var forceReading = false

    init {
        // An acknowledgement is type 20.
        flowType.stepLimit = 20
    }

    override fun prepareActionData() {
        Log.d("AcknowledgementViewModel", "generateSteps: ")
        // The lambda adds one acknowledge action carrying the current forceReading to the list it
        // is given; getStepInfo builds the same action, so the two must change together.
        rebuildStepGroups { actions ->
            val stepAction = BinderTransaction.StepAction(
                    "Button1",
                    "branding",
                    "Acknowledge",
                    "this is payload field", "Acknowledged",
                    false, false, forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
            )
            actions.add(stepAction)
        }
    }

    /**
     * Returns a new ActionStep whose only action is the acknowledge action, built from
     * forceReading as it is at call time.
     */
    override fun getStepInfo(): ActionStep {
        Log.d("AcknowledgementViewModel", "buildStepForAssignee: ")
        val actionStep = ActionStep()
        actionStep.actions.add(
                BinderTransaction.StepAction(
                    "Button1",
                    "branding",
                    "Acknowledge",
                    "this is payload field", "Acknowledged",
                    false, false, forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
                )
        )

        return actionStep
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)

        // Each step's first action carries the force reading flag
        for (step in template.getSteps()) {
            for (action in step.actions) {
                forceReading = action.forceRead
                Log.d("AcknowledgementViewModel", "retrieveDataFromTemplate: forceReading=$forceReading")

                // Only each step's first action is read, but the outer loop goes on, so the last
                // step with any actions wins; for steps [true, false] forceReading ends as false,
                // and steps with no actions leave it unchanged.
                break
            }
        }
    }

    /**
     * Looks only at the first step's first action; no steps or no actions count as unchanged.
     * Stored true with forceReading false returns true.
     */
    override fun stepsChanged(transaction: BinderTransaction): Boolean {
        if (transaction.getSteps().isEmpty()) return false

        val ul = transaction.getSteps().get(0).actions

        if (ul.isEmpty())  {
            Log.w("AcknowledgementViewModel", "stepsChanged: <actions> field is empty!!")

            return false
        }

        return ul.get(0).forceRead != forceReading
    }

    override fun fillObjStepActionsRequest(
        transaction: BinderTransaction,
        jsonStep: JSONObject
    ): Boolean {
        Log.d("AcknowledgementViewModel", "fillObjStepActionsRequest: ")

        if (transaction.getSteps().isEmpty()) return false

        // A missing step_id becomes empty, which makes the loop skip every step and the method
        // return false.
        val stepId = jsonStep.optString("step_id", "")

        var updated = false

        // Only the step whose id matches a non-empty step_id is updated
        for (step in transaction.getSteps()) {
            if (TextUtils.isEmpty(stepId) || stepId != step.id) continue

            val ul = step.getActions()
            if (ul.isEmpty())  {
                Log.w("AcknowledgementViewModel", "fillObjStepActionsRequest: <actions> field is empty!!")
                break
            }

            val action = ul.get(0)

            if (action.forceRead != forceReading) {
                Log.d("AcknowledgementViewModel", "fillObjStepActionsRequest: force reading flag changed")

                // Also changes the action inside the transaction, so a later stepsChanged on the
                // same object returns false.
                action.forceRead = forceReading
                updated = true

                // The array holds only the first action, and it is stored under "actions" as a
                // JSON string rather than a nested array.
                val ja = JSONArray()
                val json = action.toJson()
                ja.put(json)

                Log.d("AcknowledgementViewModel", "fillObjStepActionsRequest: actions=${ja}")

                jsonStep.put("actions", ja.toString())
            }

            // Stops at the first matching step whether or not its flag changed.
            break
        }

        return updated
    }
}
