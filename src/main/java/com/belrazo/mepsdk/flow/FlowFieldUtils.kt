/*
 * Collects the workflow variables typed FlowConversationName, FlowStartDate, StepTitle or
 * StepDescription, and writes a string_value into each. The start date becomes today as yyyy-MM-dd
 * and the conversation name becomes conversationTopic. Step fields take the title or subtitle of
 * the matching active step. The returned items are the workflow's own variable objects, so the
 * writes also change the workflow. A null workflow yields an empty list.
 */
package com.belrazo.mepsdk.flow

import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.Variable
import com.belrazo.mepsdk.util2.CountFormatter
import java.util.Calendar

/**
 * Utility to fill values of required fields while creating flow
 */
fun buildFlowFields(workflow: Workflow?, conversationTopic: String): List<Variable> {
    val flowFields = mutableListOf<Variable>()
    workflow?.let {
        flowFields.addAll(
            it.variables
                .filter { variable ->
                    variable.type == "FlowConversationName" ||
                            variable.type == "FlowStartDate" ||
                            variable.type == "StepTitle" ||
                            variable.type == "StepDescription"
                }
        )

        flowFields.forEach { field ->
            when (field.type) {
                "FlowStartDate" -> {
                    val currentDate = Calendar.getInstance().timeInMillis
                    field.string_value =
                        CountFormatter.formatDateToString(currentDate, "yyyy-MM-dd")
                }
                "FlowConversationName" -> field.string_value = conversationTopic
                "StepTitle" -> {
                    // Matches the first active step whose client UUID appears anywhere in the
                    // field label; when none matches, the value is an empty string.
                    val step = workflow.activeSteps.find { activeStep ->
                        field.label.contains(activeStep.getClientUuid())
                    }
                    field.string_value = step?.getTitle() ?: ""
                }
                "StepDescription" -> {
                    val step = workflow.activeSteps.find { activeStep ->
                        field.label.contains(activeStep.getClientUuid())
                    }
                    field.string_value = step?.getSubtitle() ?: ""
                }
            }
        }
    }
    return flowFields
}
