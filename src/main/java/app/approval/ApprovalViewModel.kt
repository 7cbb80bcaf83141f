/*
 * Supplies the approval flow's two choices, Decline then Approve, to the shared transaction model.
 * The same pair is defined twice: once into the step groups when action data is prepared, and once
 * into a fresh step each time step info is requested, so the two lists are kept identical by hand.
 */
package app.approval

import workflow.ActionStep
import com.belrazo.binder.model.entity.BinderTransaction.StepAction
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.action.rebuildStepGroups
import com.belrazo.util.Log

class ApprovalViewModel : TransactionViewModel() {

    init {
        // Sets the flow type code on the inherited flowType at construction, before any action
        // data is prepared.
        flowType.type = 10
    }

    override fun prepareActionData() {
        Log.d("ApprovalViewModel", "generateSteps: ")
        // Decline is added before Approve, giving that order in the rebuilt groups.
        rebuildStepGroups {
            it.add(
                StepAction(
                    "Button1",
                    "normal",
                    "Decline",
                    "this is payload field",
                    "Declined",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DECLINE"
                )
            )
            it.add(
                StepAction(
                    "Button2",
                    "branding",
                    "Approve",
                    "this is payload field",
                    "Approved",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_APPROVE"
                )
            )
        }
    }

    override fun getStepInfo(): ActionStep? {
        Log.d("ApprovalViewModel", "buildStepForAssignee: ")
        // A new ActionStep is made on each call, so actions from earlier calls are not carried
        // over.
        val step = ActionStep()
        with(step.actions) {
            add(
                StepAction(
                    "Button1",
                    "normal",
                    "Decline",
                    "this is payload field",
                    "Declined",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DECLINE"
                )
            )
            add(
                StepAction(
                    "Button2",
                    "branding",
                    "Approve",
                    "this is payload field",
                    "Approved",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_APPROVE"
                )
            )
        }
        return step
    }
}
