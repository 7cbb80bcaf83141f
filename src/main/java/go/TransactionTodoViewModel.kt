/*
 * A transaction view model for to-dos. It sets the flow type in init, asks for steps to be
 * reordered, and defines a single step whose only action is "Done".
 */
package go

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.action.rebuildStepGroups
import com.belrazo.util.Log
import workflow.ActionStep

class TransactionTodoViewModel : TransactionViewModel() {

    init {
        // 79 is the to-do transaction type
        flowType.type = 79
    }

    /**
     * This returns true unconditionally for to-dos.
     */
    override fun shouldReorderSteps(): Boolean {
        return true
    }

    override fun getStepInfo(): ActionStep? {
        Log.d("TransactionTodoViewModel", "buildStepForAssignee: ")
        val actionStep = ActionStep()
        // These arguments are identical to those in prepareActionData, so both paths produce the
        // same Done action.
        actionStep.actions.add(
            BinderTransaction.StepAction(
            "1", "branding", "Done",
            "", "",
            false, false, false, "ACTION_TYPE_DONE"
        )
        )
        return actionStep
    }

    override fun prepareActionData() {
        Log.d("TransactionTodoViewModel", "generateSteps: ")
        // The lambda adds the Done action to the list that rebuildStepGroups passes in.
        rebuildStepGroups {
            it.add(
                BinderTransaction.StepAction(
                    "1", "branding", "Done",
                    "", "",
                    false, false, false, "ACTION_TYPE_DONE"
                )
            )
        }
    }
}
