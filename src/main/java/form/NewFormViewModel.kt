package form

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.action.rebuildStepGroups
import com.belrazo.util.Log

/**
 * A form request (transaction type 50). The form itself is the template's custom data; each
 * assignee's step gets the fill-form action the edited action or the template carries.
 */
class NewFormViewModel : TransactionViewModel() {

    init {
        flowType.type = 50
    }

    override fun prepareActionData() {
        Log.d(TAG, "prepareActionData: ")
        // The edited action wins over the template, as in the other integration models.
        val source = pendingItem ?: primaryItem
        val actions = source?.steps?.firstOrNull()?.actions.orEmpty()
        rebuildStepGroups {
            it.addAll(actions)
        }
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        // The form's fields travel in the template's custom data.
        flowType.customData = template.customData
    }

    companion object {
        private const val TAG = "NewFormViewModel"
    }
}
