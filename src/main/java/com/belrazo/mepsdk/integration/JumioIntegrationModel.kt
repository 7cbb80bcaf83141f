/*
 * View model for flow type 78 that holds an integration configuration as JSON under "inputs". It
 * mirrors that configuration, wrapped under an "integration" key, into flowType.customData.
 * validateToken sends the region, workflow type and two client credentials through
 * createTransactionWithBody and reports progress through the state LiveData. A successful reply's
 * inputs replace the stored ones, and the reply is kept for prepareActionData, which turns each
 * assigned member into an ActionStep. retrieveDataFromTemplate restores the JSON when an existing
 * action or template is reopened.
 */
package com.belrazo.mepsdk.integration

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import model.TransactionResponse

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.jumio.JumioClient
import com.belrazo.util.Log

import workflow.ActionStep

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal view model for Jumio integration: tracks user settings (inputs) as JSON.
 */
class JumioIntegrationModel : TransactionViewModel() {
    /**
     * Becomes true once updateIntegrationJson writes customData, and nothing in this class clears
     * it; hasCustomDataChanged reports it as is.
     */
    private var ready = false
    /**
     * Last successful validation reply; prepareActionData takes step actions from it before any
     * other source.
     */
    private var lastResult: TransactionResponse? = null

    // Restored in retrieveDataFromTemplate() for the edit and re-edit cases
    private var integration = JSONObject()

    // 0 idle, 1 validating, 2 done, 3 error, 31 rejected with 403, 32 rejected with code 3000
    val state: MutableLiveData<Int> = MutableLiveData(0)

    init {
        flowType.type = 78
        flowType.name = "Jumio"
        // The sub type the details, feeds and edit screens tell a Jumio action by.
        flowType.subType = "Jumio"
    }

    override fun hasCustomDataChanged(transaction: BinderTransaction): Boolean {
        return ready
    }

    override fun getSourceTag(): String? {
        return JSONObject().apply {
            put("integration", integration)
        }.toString()
    }

    override fun prepareActionData() {
        // Steps are rebuilt from scratch on each call, so repeated calls don't append duplicates.
        flowType.steps.clear()

        // Build step list from members3 (only those with assignee)
        val members = members3.filter { it.assignee != null }

        members.forEachIndexed { idx, member ->
            val pos = idx
            val step = ActionStep().apply {
                assignee = member.assignee
                // Sequences are spaced by 100 from the filtered index: three assigned members give
                // 100, 200 and 300, wherever they sit in members3.
                sequence = (pos + 1) * 100
                type = 0
            }

            // Priority: lastResult -> pendingItem (existing action) -> primaryItem (template)
            if (pos < (lastResult?.data?.steps?.size ?: -1)) {
                // The reply stores each step's actions as a JSON array string, parsed here item by
                // item.
                val appendId = lastResult!!.data!!.steps!![pos].actions
                if (appendId != null) {
                    val arr = JSONArray(appendId)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        step.actions.add(BinderTransaction.StepAction.parse(obj))
                    }
                }
            } else if (pos < (pendingItem?.steps?.size ?: -1)) {
                // Edit mode: reuse the existing actions
                step.actions.addAll(pendingItem!!.steps!![pos].actions)
            } else if (pos < (primaryItem?.steps?.size ?: -1)) {
                // Template/run: use template steps
                step.actions.addAll(primaryItem!!.steps!![pos].actions)
            }

            // If no actions, append the default Start Verification action
            if (step.actions.isEmpty()) {
                // This also covers a source step that exists but has no actions.
                step.actions.add(
                    BinderTransaction.StepAction(
                        "button1",
                        "branding",
                        "Start Verification",
                        "{\"app_id\":\"Jumio\"}",
                        "",
                        false,
                        false,
                        false,
                        "ACTION_TYPE_START_VERIFICATION"
                    )
                )
            }

            flowType.steps.add(step)
        }
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)

        // customData is copied before parsing, so flowType keeps the template's value even without
        // an integration object.
        flowType.customData = template.customData

        // Restore the integration JSON from customData for the re-edit case
        val json = flowType.customData
        if (json != null && json.isNotEmpty()) {
            val jsonObj = JSONObject(json)
            val integration = jsonObj.optJSONObject("integration")
            // A missing "integration" key leaves the current object in place.
            if (integration != null) {
                this.integration = integration
            }
        }
    }

    /**
     * Each value is wrapped in an object under "value", and only the two client credentials carry
     * is_secret.
     */
    fun validateToken(dataCenter: String, workflowType: String, clientID: String, clientSecret: String) {
        val inputs = JSONObject().put(
            "inputs", JSONObject()
                .put("region", JSONObject().put("value", dataCenter))
                .put("workflow_type", JSONObject().put("value", workflowType))
                .put("client_id", JSONObject().put("value", clientID).put("is_secret", true))
                .put("client_secret", JSONObject().put("value", clientSecret).put("is_secret", true))
        )

        // Set before the request so the callbacks can tell whether resetState ran in the meantime.
        state.setValue(1)
        JumioClient.createTransactionWithBody(viewModelScope, inputs.toString(), { trxResponse ->
            if (state.value == 1) { // Check if reset state
                val json = trxResponse?.data?.inputs
                if (json != null) {
                    setInputsJson(json.toString())
                }
                lastResult = trxResponse

                // setValue notifies active observers synchronously, so they see 2 and then 0; an
                // observer that is inactive at this point gets only the final 0.
                state.setValue(2)

                // Reset state back to idle for next try
                state.setValue(0)
            }
        }, { code, errMsg ->
            if (state.value == 1) { // Check if reset state
                Log.w(TAG, "validateToken error, code=$code, msg=$errMsg")
                // 403 maps to 31 and 3000 maps to 32; any other code becomes 3.
                when (code) {
                    403 -> {
                        state.setValue(31)
                    }

                    3000 -> {
                        state.setValue(32)
                    }

                    else -> {
                        // General error
                        state.setValue(3)
                    }
                }

                // Reset state back to idle for next try
                state.setValue(0)
            }
        })
    }

    fun setWorkflowType(workflowType: String) {
        // update workflow_type and then sync working json + customData
        var inputs = integration.optJSONObject("inputs")
        // Missing nested objects are created, so this works on an empty configuration and keeps
        // the other inputs.
        if (inputs == null) {
            inputs = JSONObject()
        }
        var wf = inputs.optJSONObject("workflow_type")
        if (wf == null) {
            wf = JSONObject()
        }
        wf.put("value", workflowType)
        inputs.put("workflow_type", wf)
        integration.put("inputs", inputs)
        updateIntegrationJson()
    }

    fun resetState() {
        val s = state.value
        // Writes only when needed, so no redundant notification is sent when the state is already
        // idle.
        if (s == null || s != 0) {
            state.setValue(0)
        }
    }

    val region: String
        get() {
            val inputs = integration.optJSONObject("inputs")
            val region = inputs?.optJSONObject("region")
            // Empty string when inputs, region or its value is absent.
            return region?.optString("value") ?: ""
        }

    fun hasToken(): Boolean {
        val inputs = integration.optJSONObject("inputs")
        val token = inputs?.optJSONObject("token")?.optString("value")
        // optString gives an empty string for a missing value, which the emptiness check rejects;
        // null arises only when inputs or token is missing.
        return token != null && token.isNotEmpty()
    }

    val workflowType: String
        get() {
            val inputs = integration.optJSONObject("inputs")
            val wf = inputs?.optJSONObject("workflow_type")
            // Defaults to "1" when any level is missing.
            return wf?.optString("value", "1") ?: "1"
        }

    private fun setInputsJson(json: String) {
        // Replaces the whole inputs object, dropping any keys the reply did not return.
        integration.put("inputs", JSONObject(json))
        updateIntegrationJson()
    }

    private fun updateIntegrationJson() {
        // Rebuilding customData on every change keeps it in the same shape getSourceTag produces.
        flowType.customData = JSONObject().apply {
            put("integration", integration)
        }.toString()
        ready = true
    }

    companion object {
        /**
         * Log entries carry the base class's simple name.
         */
        private val TAG = TransactionViewModel::class.java.simpleName
    }
}
