package app.feed2

import app.feed.model.ActionResult
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderInteractor3
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.TodoProfileInteractor
import com.belrazo.binder.model.interactor.WorkflowInteractor
import com.belrazo.binder.model.interactor.WorkflowListener
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class ActionObjectSubscriber {
    /**
     * Baseline status of workflowStep. subscribeWorkflowSteps sets it, and WorkflowStepObserver
     * updates it each time the step appears in a change batch.
     */
    private var workflowStepStatus: Int = 0
    /**
     * Baseline status of the binder's last workflow, compared in the load listener so events fire
     * only on a change.
     */
    private var workflowStatus: Int = 0
    /**
     * True once loadBinder has requested a load, so later loadBinder calls dispatch at once
     * instead of loading again; cleanup resets it.
     */
    private var binderLoaded: Boolean = false
    private lateinit var binderObject: BinderEntity
    private lateinit var baseObject: EntityBase
    private var workflowStep: WorkflowStep? = null
    private lateinit var binderInteractor: BinderInteractor

    private var workflowInteractor: WorkflowInteractor? = null

    private var todoInteractor: BinderInteractor3? = null
    private var todoCompleted: Boolean = false
    private var signatureFileInteractor: BinderContentInteractor2? = null
    private var signatureFileStatus: Int = 0
    /**
     * Guards subscribeWorkflow so its load listener is installed only once until cleanup.
     */
    private var workflowSubscribed: Boolean = false

    /**
     * Needs binderInteractor to have been set by an earlier subscribe, because reading the
     * lateinit property before that throws. Each optional interactor is released with its own
     * method and then nulled, so a second cleanup skips it.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        workflowInteractor?.also {
            workflowInteractor?.reset()
            workflowInteractor = null
        }
        todoInteractor?.also {
            todoInteractor?.release()
            todoInteractor = null
        }
        signatureFileInteractor?.also {
            signatureFileInteractor?.clearState()
            signatureFileInteractor = null
        }
        binderInteractor.clearListeners()
        workflowSubscribed = false
        binderLoaded = false
    }

    fun setBinderObject(binderEntity: BinderEntity) {
        binderObject = binderEntity
    }

    fun subscribeWorkflowEntry(workflow: Workflow) {
        Log.d(TAG, "subscribe: ")
        // Replaces only the binder object and leaves baseObject and workflowStep as they were.
        setBinderObject(BinderEntity(workflow.objectId))
        loadBinder()
    }

    fun setBaseObject(item: EntityBase) {
        baseObject = item
    }

    fun setBinderInteractor(binderInteractor: BinderInteractor) {
        this.binderInteractor = binderInteractor
    }

    fun subscribeBaseObject(item: EntityBase) {
        Log.d(TAG, "subscribe: ")
        setBinderObject(BinderEntity(item.objectId))
        setBaseObject(item)

        // Takes the workflow step from whichever of the three supported types the item is; for any
        // other type workflowStep keeps its previous value.
        if (baseObject is BinderTransaction) {
            workflowStep = (baseObject as BinderTransaction).workflowStep
        } else if (baseObject is BinderTodo) {
            workflowStep = (baseObject as BinderTodo).workflowStep
        } else if (baseObject is SignatureFile) {
            workflowStep = (baseObject as SignatureFile).workflowStep
        }
        loadBinder()
    }

    private fun loadBinder() {
        Log.d(TAG, "loadBinder: ")
        if (binderLoaded) {
            dispatchSubscription()
        } else {
            // A new BinderInteractor2 replaces any earlier one, and dispatch waits for its
            // onOfflineChanged callback after loadAccount is called with the binder's entityId.
            setBinderInteractor(BinderInteractor2())
            binderInteractor.addBinderListener(object : BinderInteractor.EmptyBinderListener() {
                override fun onOfflineChanged(offline: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess")
                    dispatchSubscription()
                }
            })
            binderInteractor.loadAccount(binderObject.entityId, null)
            // Set straight after the load request, before the callback arrives, so a second
            // subscribe during loading dispatches without waiting.
            binderLoaded = true
        }
    }

    private fun dispatchSubscription() {
        // A user-type binder watches the workflow and its step; otherwise the entity's type picks
        // one listener, and an unsupported type attaches nothing.
        if (binderObject.isTypeUser) {
            subscribeWorkflow()
            subscribeWorkflowSteps()
        } else if (baseObject is BinderTransaction) {
            subscribeTransaction()
        } else if (baseObject is BinderTodo) {
            subscribeTodo()
        } else if (baseObject is SignatureFile) {
            subscribeSignatureFile()
        }
    }

    fun getBaseObject(): EntityBase {
        return baseObject
    }

    fun getBinderInteractor(): BinderInteractor {
        return binderInteractor
    }

    fun getBinderObject(): BinderEntity {
        return binderObject
    }

    private fun subscribeWorkflowSteps() {
        // Nothing is watched when the entity carried no workflow step. The current status becomes
        // the baseline, and any earlier interactor is reset before it is replaced.
        if (workflowStep != null) {
            workflowStepStatus = workflowStep!!.getStatus()
            workflowInteractor?.reset()
            workflowInteractor = BinderWorkflowInteractor()
            workflowInteractor!!.init(
                binderObject.lastWorkflow,
                WorkflowStepObserver(workflowStep!!, this)
            )
            workflowInteractor!!.loadSteps(null)
        }
    }

    private fun subscribeWorkflow() {
        Log.d(TAG, "subscribeWorkflow: ")
        if (!workflowSubscribed) {
            // The baseline is read before the listener is installed, so the first onSuccess posts
            // only if the status has moved since subscribing.
            workflowStatus = binderObject.lastWorkflow.status
            binderInteractor.apply {
                setLoadListener(object : BinderInteractor.LoadListener {
                    override fun onLoading() {
                    }

                    override fun onSuccess() {
                        val workflowStatus = binderObject.lastWorkflow.status
                        // Posts only on a change into status 20 or 30. With baseline 10 and a new
                        // 30 and no step at 30, it posts 227 then 232; with a step at 30, it posts
                        // only 232; baseline 30 and new 30 posts nothing.
                        if (this@ActionObjectSubscriber.workflowStatus != workflowStatus
                            && (workflowStatus == 20 || workflowStatus == 30)
                        ) {
                            var noActive = true
                            if (workflowStatus == 30) {
                                // A workflow at status 30 without any step at status 30 counts as canceled
                                val steps = binderObject.lastWorkflow.activeSteps
                                // The scan stops at the first step with status 30.
                                for (step in steps) {
                                    if (step.getStatus() == 30) {
                                        noActive = false
                                        break
                                    }
                                }
                                if (noActive) {
                                    Log.d(
                                        TAG,
                                        "Post event ActionEvent.ACTION_WORKFLOW_IS_CANCELED"
                                    )
                                    val actionResult =
                                        ActionResult(
                                            baseObject,
                                            227
                                        )
                                    EventBus.getDefault()
                                        .post(actionResult)
                                }
                            }
                            val actionResult =
                                ActionResult(
                                    baseObject,
                                    232
                                )
                            EventBus.getDefault().post(actionResult)
                        }
                        // Updated on every success, event or not, so the next comparison uses the
                        // latest status.
                        this@ActionObjectSubscriber.workflowStatus =
                            workflowStatus
                    }

                    override fun onError() {
                    }
                })
                // Inside apply this calls the interactor's subscribeWorkflows, after the load
                // listener is in place.
                subscribeWorkflows()
            }
            workflowSubscribed = true
        }
    }

    private fun subscribeTodo() {
        Log.d(TAG, "subscribeTodo")
        // The baseline completion flag; dispatchSubscription calls this only when baseObject is a
        // BinderTodo, so the cast holds.
        this.todoCompleted = (baseObject as BinderTodo?)!!.isCompleted
        todoInteractor?.release()
        todoInteractor = TodoProfileInteractor()
        todoInteractor!!.bindTodo(
            (baseObject as BinderTodo?)!!,
            object : BinderInteractor3.BinderListener {
                override fun onTodoDeleted() {
                    Log.d(TAG, "onTodoDeleted")
                    postDeleteEvent()
                }

                override fun onTodoReminderUpdated() {
                }

                override fun onActivitiesAdded(binderFeeds: MutableList<BinderFeed>) {
                }

                override fun onActivitiesDeleted(binderFeeds: MutableList<BinderFeed>) {
                }

                override fun onActivitiesUpdated(binderFeeds: MutableList<BinderFeed>) {
                }

                override fun onReferencesAdded(binder2s: MutableList<BinderEntity>) {
                }

                override fun onReferencesUpdated(binder2s: MutableList<BinderEntity>) {
                }

                override fun onTodoUpdated() {
                    Log.d(TAG, "onTodoUpdated")
                    val todoCompleted = (baseObject as BinderTodo?)!!.isCompleted
                    // Re-reads the flag from baseObject and posts only on a move to completed:
                    // false then true posts, while true then false or true then true does not. The
                    // baseline is updated either way.
                    if (this@ActionObjectSubscriber.todoCompleted != todoCompleted && todoCompleted) {
                        postStatusChangeEvent()
                    }
                    this@ActionObjectSubscriber.todoCompleted = todoCompleted
                }

                override fun onReferencesDeleted(binder2s: MutableList<BinderEntity>) {
                }
            })
    }

    private fun subscribeSignatureFile() {
        Log.d(TAG, "subscribeSignatureFile")
        // Baseline status2, compared in onSignatureFilesUpdated.
        this.signatureFileStatus = (baseObject as SignatureFile?)!!.status2
        signatureFileInteractor?.clearState()
        signatureFileInteractor = BinderFileFolderInteractor()
        signatureFileInteractor?.also {
            // The listener is registered against the binder object before subscribeSignatureFiles
            // is called.
            it.initializeWithDefaults(
                binderObject,
                null,
                object : BinderContentInteractor2.SignatureFilesListener {
                    override fun onSignatureFilesAdded(signatureFiles: MutableList<SignatureFile>?) {
                        Log.d(TAG, "onSignatureFilesCreated files = $signatureFiles")
                    }

                    override fun onSignatureFilesUpdated(signatureFiles: MutableList<SignatureFile>?) {
                        Log.d(TAG, "onSignatureFilesUpdated files = $signatureFiles")
                        // A batch that does not contain baseObject, matched by equals, is ignored
                        // and leaves the baseline unchanged.
                        if (signatureFiles != null && signatureFiles.contains(
                                baseObject
                            )
                        ) {
                            val status = (baseObject as SignatureFile?)!!.status2
                            // Posts only when status2 differs and the file is now finished; a
                            // change to an unfinished status just moves the baseline.
                            if (this@ActionObjectSubscriber.signatureFileStatus != status) {
                                if ((baseObject as SignatureFile?)!!.isFinished) {
                                    postStatusChangeEvent()
                                }
                            }
                            this@ActionObjectSubscriber.signatureFileStatus = status
                        }
                    }

                    override fun onSignatureFilesDeleted(signatureFiles: MutableList<SignatureFile>?) {
                        Log.d(TAG, "onSignatureFilesDeleted files = $signatureFiles")
                        // Posts the delete event only when the deleted batch contains this file.
                        if (signatureFiles != null && signatureFiles.contains(
                                baseObject
                            )
                        ) {
                            postDeleteEvent()
                        }
                    }
                })
            it.subscribeSignatureFiles(null)
        }
    }

    private fun subscribeTransaction() {
        Log.d(TAG, "subscribeTransaction")
        // Baseline status, compared in onTransactionsUpdated.
        this.transactionStatus = (baseObject as BinderTransaction?)!!.status
        // Added to the shared binder interactor, whose listeners cleanup removes with
        // clearListeners.
        binderInteractor.addTransactionListener(object : BinderInteractor.TransactionListener {
            override fun onTransactionsUpdated(binderTransactions: MutableList<BinderTransaction>?) {
                Log.d(TAG, "onBinderTransactionsUpdated")
                // The update event goes out for every batch, whether or not baseObject is in it.
                postUpdateEvent()
                if (binderTransactions != null && binderTransactions.contains(
                        baseObject
                    )
                ) {
                    val status = (baseObject as BinderTransaction?)!!.status
                    // Posts only when the status differs and the transaction is now started; the
                    // same status arriving again posts nothing.
                    if (this@ActionObjectSubscriber.transactionStatus != status) {
                        if ((baseObject as BinderTransaction?)!!.isStarted) {
                            postStatusChangeEvent()
                        }
                    }
                    this@ActionObjectSubscriber.transactionStatus = status
                }
            }

            override fun onTransactionsDeleted(binderTransactions: MutableList<BinderTransaction>?) {
                Log.d(TAG, "onBinderTransactionsDeleted")
                if (binderTransactions != null && binderTransactions.contains(
                        baseObject
                    )
                ) {
                    postDeleteEvent()
                }
            }

            override fun onTransactionsCreated(binderTransactions: MutableList<BinderTransaction>?) {
                Log.d(TAG, "onBinderTransactionsCreated")
            }
        })
        // Delivery starts only after the listener is attached.
        binderInteractor.subscribeTransactions(null)
    }

    private fun postUpdateEvent() {
        // Nothing is posted for a user-type binder. The workflow and step events are posted
        // directly and do not pass through these helpers.
        if (!binderObject.isTypeUser) {
            Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", baseObject)
            val actionResult =
                ActionResult(
                    baseObject,
                    244
                )
            EventBus.getDefault().post(actionResult)
        }
    }

    private fun postDeleteEvent() {
        // Same user-type suppression as postUpdateEvent, with result code 223.
        if (!binderObject.isTypeUser) {
            Log.d(TAG, "postActionObjectDeleteEvent mBaseObject = {}", baseObject)
            val actionResult =
                ActionResult(
                    baseObject,
                    223
                )
            EventBus.getDefault().post(actionResult)
        }
    }

    private fun postStatusChangeEvent() {
        // Same user-type suppression as postUpdateEvent, with result code 226.
        if (!binderObject.isTypeUser) {
            Log.d(TAG, "postActionObjectStatusChangeEvent mBaseObject = {}", baseObject)
            val actionResult =
                ActionResult(
                    baseObject,
                    226
                )
            EventBus.getDefault().post(actionResult)
        }
    }

    fun hasWorkflowSteps(): Boolean {
        // A fresh BinderEntity from the entityId, shadowing the field, supplies the last workflow.
        // The method returns true when that workflow has any active step or any milestone.
        val binderObject =
            BinderEntity(binderObject.entityId)
        val workflow = binderObject.lastWorkflow
        return workflow.activeSteps.isNotEmpty() || workflow.milestones.isNotEmpty()
    }

    companion object {
        private const val TAG: String = "ActionObjectSubscriber"
    }

    /**
     * A nested class rather than an inner one, so it holds the subscriber explicitly in order to
     * read and write its private workflowStepStatus and baseObject.
     */
    class WorkflowStepObserver(
        private val step: WorkflowStep,
        private val subscriber: ActionObjectSubscriber
    ) :
        WorkflowListener {
        override fun onItemsAdded(added: List<WorkflowStep>) {
        }

        override fun onItemsRemoved(removed: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsDeleted steps = $removed")
            // Unlike the change events, this event carries the step itself rather than the
            // subscriber's baseObject.
            if (removed.contains(step)) {
                Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_DELETED")
                val actionResult = ActionResult(step, 224)
                EventBus.getDefault().post(actionResult)
            }
        }

        override fun onItemsChanged(changed: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsUpdated steps = $changed")
            // With baseline 10, a new 20 or 30 posts 225, a new 60 posts 245, and any other value
            // is only logged; an unchanged status posts nothing.
            if (changed.contains(step)) {
                val status = step.getStatus()
                if (this@WorkflowStepObserver.subscriber.workflowStepStatus != status) {
                    when (status) {
                        20, 30 -> {
                            Log.d(
                                TAG,
                                "onWorkflowStepsUpdated workflowStepStatus = {}",
                                status
                            )
                            Log.d(
                                TAG,
                                "Post event ActionEvent.ACTION_WORKFLOW_STEP_FINISHED"
                            )
                            val actionResult = ActionResult(
                                this@WorkflowStepObserver.subscriber.baseObject,
                                225
                            )
                            EventBus.getDefault().post(actionResult)
                        }

                        60 -> {
                            Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_SKIPPED")
                            val actionResult = ActionResult(
                                this@WorkflowStepObserver.subscriber.baseObject,
                                245
                            )
                            EventBus.getDefault().post(actionResult)
                        }

                        else -> {
                            Log.d(
                                TAG,
                                "onWorkflowStepsUpdated: ignore workflowStepStatus=$status"
                            )
                        }
                    }
                }
                // The baseline takes the new status whenever the step is in the batch, whether or
                // not an event was posted.
                this@WorkflowStepObserver.subscriber.workflowStepStatus = status
            }
        }
    }

    /**
     * Baseline transaction status, set in subscribeTransaction and updated by its listener.
     */
    private var transactionStatus = 0
}
