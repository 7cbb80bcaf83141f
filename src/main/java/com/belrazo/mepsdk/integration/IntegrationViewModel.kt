/*
 * Keeps the state for the integration flow. It loads the input list once and caches it,
 * pre-filling field values from a JSON sourceTag stored on flowType. It then creates a preview
 * transaction from those inputs and turns its steps into flowType steps. Results reach the UI
 * through two LiveData holders of AsyncResult. The fragment must set the fieldsChanged flag before
 * asking for preview data, and that flag is also reported through hasCustomDataChanged.
 * prepareActionData reads whichever source exists, the pending primary item or the preview data,
 * so it should run after one of them is available.
 */
package com.belrazo.mepsdk.integration

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.jumio.JumioClient
import com.belrazo.util.Log

import workflow.ActionStep

import app.field.DropdownFieldModel
import model.InputListResponse
import app.field.TextFieldModel
import model.TransactionResponse

import org.json.JSONArray
import org.json.JSONObject

import app.chatmodel.AsyncResult

class IntegrationViewModel : TransactionViewModel() {

    /**
     * Moves to REQUESTING, then COMPLETED or FAILED, unless a cached list is posted straight away
     * as COMPLETED.
     */
    val inputListState = MutableLiveData<AsyncResult<InputListResponse?>>()
    /**
     * May be set to null by the fragment after a failure, so observers must handle null.
     */
    val previewDataState = MutableLiveData<AsyncResult<TransactionResponse?>>()
    /**
     * Once non-null, retrieveInputList skips the network request.
     */
    var inputList: InputListResponse? = null
    /**
     * Set only by a successful createTransaction and never cleared here, so hasPreviewData stays
     * true after the first success.
     */
    private var previewData: TransactionResponse? = null
    private var fieldsChanged = false

    init {
        flowType.type = 78
        flowType.title = "Integration"
    }

    /**
     * Returns the flag set by the fragment instead of comparing the transaction.
     */
    override fun hasCustomDataChanged(transaction: BinderTransaction): Boolean {
        return fieldsChanged
    }

    /**
     * Builds {"integration":{"inputs":...}}, the same shape that retrieveInputList reads back. The
     * inputs are re-parsed from their string form as a JSON object, and the method falls back to
     * the parent when there is no preview data.
     */
    override fun getSourceTag(): String? {
        previewData?.let { res ->
            res.data?.inputs?.let { actions ->
                val sourceTag = JSONObject()

                val jsonInput = JSONObject()
                jsonInput.put("inputs", JSONObject(actions.toString()))

                sourceTag.put("integration", jsonInput)

                return sourceTag.toString()
            }
        }
        return super.getSourceTag()
    }

    override fun prepareActionData() {
        Log.d("IntegrationViewModel", "generateSteps: ")

        // Steps are cleared first so repeated calls rebuild the list instead of appending to it.
        flowType.steps.clear()

        if (hasPrimaryItem()) {
            val transaction = pendingItem!! as BinderTransaction
            transaction.steps.forEachIndexed { idx, stepAction ->
                val step = ActionStep().apply {
                    // With 3 steps and 2 members, steps 1 and 2 take the members' assignees and
                    // step 3 keeps its own.
                    assignee = if (idx < members3.size) {
                            members3[idx].assignee
                    } else {
                        stepAction.assignee
                    }
                    orderNumber = stepAction.orderNumber
                    // Style is set to 0 only for "button" steps; all others keep the ActionStep
                    // default.
                    if (stepAction.actionStyle == "button") {
                        style = 0
                    }
                    actions.addAll(stepAction.actions)
                }
                flowType.steps.add(step)
            }
        } else {
            // preset the flow with preview data
            previewData?.let { res ->
                res.data?.let { innerRes ->
                    innerRes.steps?.forEachIndexed { idx, action ->
                        val step = ActionStep().apply {
                            // Steps are numbered 100, 200, 300 and so on, and each is assigned to
                            // the first member.
                            orderNumber = (idx + 1) * 100
                            assignee = members3[0].assignee
                            style = 0
                            val stepActions = actions
                            // The actions string is parsed as a JSON array with one StepAction per
                            // element; an empty or null string leaves the step with no actions.
                            if (!TextUtils.isEmpty(action.getActions())) {
                                JSONArray(action.getActions()!!).let {
                                    for (i in 0 until it.length()) {
                                        it.getJSONObject(i).let {
                                            stepActions.add(
                                                BinderTransaction.StepAction.parse(it)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        flowType.steps.add(step)
                    }
                }
            }
            // also preset other customized flow data
            flowType.sourceTag = getSourceTag()
            flowType.title = title
        }
    }

    fun hasPreviewData(): Boolean {
        return previewData != null
    }

    fun hasFieldsChanged(): Boolean {
        return fieldsChanged
    }

    fun setFieldsChanged(flag: Boolean) {
        fieldsChanged = flag
    }

    fun retrieveInputList() {
        inputList?.let {
            // already loaded
            inputListState.postValue(AsyncResult(it, AsyncResult.RequestState.COMPLETED))
            return
        }

        // The request path uses setValue, which LiveData allows only on the main thread.
        inputListState.setValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        JumioClient.getInputList(
                viewModelScope,
                { res ->
                    Log.d("IntegrationViewModel", "retrieveInputList: success")
                    inputList = res

                    // apply last inputs input to object model
                    flowType.sourceTag?.let { info ->
                        if (info.isNotEmpty()) {
                            Log.d(
                                    "IntegrationViewModel",
                                    "retrieveInputList: initialize input values."
                            )
                            // Pre-fills each field from inputs[key].value in the stored tag. A
                            // missing tag object gives a null value, and secret text fields always
                            // get 50 asterisks instead of the stored value.
                            val sourceTag = JSONObject(info.toString())
                            val jsonTag = sourceTag.optJSONObject("integration")
                            val jsonInput = jsonTag?.optJSONObject("inputs")

                            res?.getInputs()?.forEach { inputResult ->
                                val field = inputResult.getField()
                                when (field) {
                                    is DropdownFieldModel -> {
                                        val value =
                                                jsonInput?.optJSONObject(inputResult.getField().getKey())
                                                        ?.optString("value")
                                        field.setValue(value)
                                    }
                                    is TextFieldModel -> {
                                        if (inputResult.isSecret()) {
                                            // secret values are shown masked
                                            field.setValue("*".repeat(50))
                                        } else {
                                            val value = jsonInput?.optJSONObject(
                                                            inputResult.getField()
                                                                .getKey()
                                                    )?.optString("value")
                                            field.setValue(value)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Set after the pre-fill so the fragment builds its views with the restored
                    // values.
                    inputListState.setValue(AsyncResult(res, AsyncResult.RequestState.COMPLETED))
                },
                { code, message ->
                    Log.e("IntegrationViewModel", "retrieveInputList: code=$code, message=$message")
                    inputListState.setValue(
                            AsyncResult(AsyncResult.RequestState.FAILED, code, message)
                    )
                }
        )
    }

    fun retrievePreviewData() {
        Log.d("IntegrationViewModel", "retrievePreviewData: ")
        // REQUESTING is set before the inputList check, and the request itself is made only when
        // the input list is loaded.
        previewDataState.setValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        inputList?.let { inputList ->
            JumioClient.createTransaction(
                    viewModelScope,
                    inputList,
                    { res ->
                        previewData = res
                        // previewData is stored before the state change, so the observer's
                        // openPreviewPage, through prepareActionData, already sees it.
                        previewDataState.setValue(AsyncResult(res, AsyncResult.RequestState.COMPLETED))
                    },
                    { code, message ->
                        Log.e(
                                "IntegrationViewModel",
                                "retrievePreviewData: code=$code, message=$message"
                        )
                        previewDataState.setValue(
                                AsyncResult(
                                        AsyncResult.RequestState.FAILED,
                                        code,
                                        message
                                )
                        )
                    }
            )
        }
    }
}
