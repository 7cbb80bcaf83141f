/*
 * Answers read-only status questions about one entity and its optional workflow step. Each
 * supported entity type maps to its own flag, and an unsupported type or a missing step gives
 * false.
 */
package app.feed2

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.WorkflowStep

/**
 * ActionObject state
 */
class ActionObjectState constructor(
    private val baseObject: EntityBase,
    private val workflowStep: WorkflowStep?
) {
    /**
     * Built from the entity's objectId, so isWorkflowActive looks up the last workflow by that id.
     */
    private val binderObject = BinderEntity(baseObject.objectId)

    fun isDone(): Boolean {
        return when (baseObject) {
            is BinderTransaction -> baseObject.isStarted
            is BinderTodo -> baseObject.isCompleted
            is SignatureFile -> baseObject.isFinished
            else -> false
        }
    }

    fun isLocked(): Boolean {
        return when (baseObject) {
            is BinderTransaction -> baseObject.isDeleted
            is BinderTodo -> baseObject.isDeleted
            is SignatureFile -> baseObject.isDeleted
            else -> false
        }
    }

    fun isWorkflowActive(): Boolean {
        // A null status fails both comparisons and gives false; only status 20 or 30 counts as
        // active.
        return binderObject.lastWorkflow?.status.let {
            it == 20
                    || it == 30
        }
    }

    fun isStepActive(): Boolean {
        return workflowStep?.getStatus()?.let {
            it == 20
                    || it == 30
        } ?: false
    }

    fun isStepFinal(): Boolean {
        return workflowStep?.isDeleted() ?: false
    }

    fun isStepDone(): Boolean {
        return workflowStep?.isCompleted() ?: false
    }
}
