/*
 * Defines the view contract and presenter for a workflow screen, plus a static guard chain for
 * removing a step. initialize registers a binder listener, the load listener and a user-binder
 * listener on the CoreManager session manager, and attachView loads the user binder. On sync start
 * or on going offline, handleLoadSuccess updates the dismissed time, subscribes to workflows,
 * rebuilds the workflow from the binder info and starts an action observer. Step and milestone
 * events from BinderWorkflowInteractor all funnel into reloadSteps, which redraws sorted
 * milestones and active steps. cleanup undoes these registrations, and every view call is
 * null-safe so the view can be detached at any time.
 */
package com.belrazo.mepsdk.workflow

import org.greenrobot.eventbus.EventBus

import android.content.Context
import android.content.DialogInterface
import app.feed.CoreManager
import app.feed.RepositoryListener
import app.feed.model.ActionResult
import app.ui.BaseView
import app.ui.Presenter
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.ObjectRef
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.MilestoneListener
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl
import com.belrazo.binder.model.interactor.WorkflowListener
import com.belrazo.mepsdk.util2.ActionsHandler
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUpdateObserver
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log
import kotlin.Unit

class WorkflowContract {
    /**
     * Screen side of the contract; the presenter only reaches it through a nullable reference, so
     * these calls are skipped while no view is attached.
     */
    interface WorkflowView : BaseView {
        fun showError(errorCode: Int, message: String?)
        fun showArchiveError(errorCode: Int, message: String)
        fun showUnarchived()
        fun showUnarchiveError(errorCode: Int, message: String, retryable: Boolean)
        override fun hideLoading()
        fun setBinderEnabled(enabled: Boolean)
        fun onWorkflowDeleted()
        fun onWorkflowChanged()
        fun finishWorkflow()
        fun showSteps(
            milestones: List<WorkflowMilestone>,
            activeWorkflowSteps: List<WorkflowStep>,
            sortable: Boolean
        )
    }

    /**
     * Lifecycle: initialize registers the listeners, attachView starts loading the binder, and
     * cleanup unregisters the listeners.
     */
    class WorkflowPresenter :
        Presenter<WorkflowView, UserBinder>,
        BinderInteractor.LoadListener,
        WorkflowListener,
        MilestoneListener {
        /**
         * Any change to the binder's actions is reported to the view as a workflow change, without
         * inspecting the list.
         */
        private val actionsListener: ActionsHandler = object : ActionsHandler() {
            override fun updateActions(actions: List<EntityBase>) {
                Log.d(TAG, "SimpleOnBinderActionsChangeListener updateActions:")
                view?.onWorkflowChanged()
            }
        }
        /**
         * Reacts only to the first entry whose boardId matches and whose isBoardType100 is set.
         * The value passed to setBinderEnabled is the negation of that entry's isArchive.
         */
        private val binderListListener: RepositoryListener<UserBinder> = object : RepositoryListener<UserBinder> {
            override fun onDeleted(binders: Collection<UserBinder>?) {
            }

            override fun onCreated(binders: Collection<UserBinder>) {
                for (updated in binders) {
                    // For example, an entry with the same boardId, isBoardType100 true and
                    // isArchive true disables the binder in the view; while binder is null, only
                    // entries whose boardId is also null match.
                    if (updated.boardId == binder?.boardId && updated.isBoardType100) {
                        view?.setBinderEnabled(!updated.isArchive)
                        break
                    }
                }
            }

            override fun onUpdated(binders: Collection<UserBinder>) {
                for (updated in binders) {
                    if (updated.boardId == binder?.boardId && updated.isBoardType100) {
                        view?.setBinderEnabled(!updated.isArchive)
                        break
                    }
                }
            }

            override fun onItemsLoaded(binders: Collection<UserBinder>?) {
            }
        }
        private var view: WorkflowView? = null
        private var binder: UserBinder? = null
        /**
         * Loads the user binder and carries the binder-level listeners; its binderInfo supplies
         * the last workflow used by reInitWorkflow.
         */
        private var workflowInteractor = BinderInteractor2()
        /**
         * Receives this presenter as both workflow and milestone listener in reInitWorkflow and is
         * reset in cleanup.
         */
        private val stepInteractor = BinderWorkflowInteractor()
        /**
         * Keeps the observer started in handleLoadSuccess so it can be stopped before being
         * replaced or on cleanup.
         */
        private var actionsSubscription: BinderUpdateObserver? = null
        /**
         * Only replaced by a non-null lastWorkflow, so a previously known workflow survives a
         * reload that returns none.
         */
        var workflow: Workflow? = null
            private set
        /**
         * Redraws with sortable false, ordering milestones and active steps ascending by
         * orderNumber; does nothing while workflow is null.
         */
        private fun reloadSteps() {
            Log.d(TAG, "reloadSteps: ")
            workflow?.let { workflow ->
                view?.showSteps(
                    milestones = workflow.milestones.sortedWith(MilestoneSortComparator()),
                    activeWorkflowSteps = workflow.activeSteps.sortedWith(StepSortComparator()),
                    sortable = false
                )
            }
        }

        /**
         * All four comparators order ascending by orderNumber and throw on a null element; e.g.
         * orders 3, 1, 2 come out as 1, 2, 3.
         */
        private class StepSortComparator : Comparator<WorkflowStep?> {
            override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
                return compareValues(o1!!.orderNumber, o2!!.orderNumber)
            }
        }

        private class MilestoneSortComparator : Comparator<WorkflowMilestone?> {
            override fun compare(o1: WorkflowMilestone?, o2: WorkflowMilestone?): Int {
                return compareValues(o1!!.orderNumber, o2!!.orderNumber)
            }
        }

        /**
         * Same ordering as StepSortComparator; this pair is used by reInitWorkflow, the other by
         * reloadSteps.
         */
        private class StepOrderComparator : Comparator<WorkflowStep?> {
            override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
                return compareValues(o1!!.orderNumber, o2!!.orderNumber)
            }
        }

        private class MilestoneOrderComparator : Comparator<WorkflowMilestone?> {
            override fun compare(o1: WorkflowMilestone?, o2: WorkflowMilestone?): Int {
                return compareValues(o1!!.orderNumber, o2!!.orderNumber)
            }
        }

        /**
         * Stamps the current wall-clock time in milliseconds; failures are only logged by
         * UpdateDismissedTimeCallback.
         */
        private fun updateDismissedTime() {
            workflowInteractor.updateDismissedTime(System.currentTimeMillis(), UpdateDismissedTimeCallback())
        }

        /**
         * Can run several times, since both onSyncStarted and onOfflineChanged(true) call it; each
         * run re-subscribes, re-initializes the workflow and replaces the action observer.
         */
        private fun handleLoadSuccess() {
            Log.d(TAG, "handleLoadSuccess: ")
            updateDismissedTime()
            workflowInteractor.subscribeWorkflows()
            reInitWorkflow()
            view?.hideLoading()
            // The observer starts listening right away; cleanup later calls stopListening on
            // the most recently stored observer.
            actionsSubscription?.stopListening()
            // binder is dereferenced with !!, so this step needs initialize to have stored a
            // non-null binder.
            actionsSubscription = BinderUpdateObserver(BinderEntity(binder!!.boardId), actionsListener).apply {
                startListening()
            }
        }

        /**
         * The only place that shows steps as sortable; it then points stepInteractor at this
         * workflow and loads its steps and milestones. With no workflow at all, the view gets
         * empty lists instead.
         */
        private fun reInitWorkflow() {
            val lastWorkflow = workflowInteractor.binderInfo?.lastWorkflow
            if (lastWorkflow != null) {
                Log.d(TAG, "reInitWorkflow: ")
                workflow = lastWorkflow
            }
            // A local copy keeps the smart cast valid across the calls below, because workflow is
            // a mutable property.
            val currentWorkflow = workflow
            if (currentWorkflow != null) {
                view?.showSteps(
                    milestones = currentWorkflow.milestones.sortedWith(MilestoneOrderComparator()),
                    activeWorkflowSteps = currentWorkflow.activeSteps.sortedWith(StepOrderComparator()),
                    sortable = true
                )
                stepInteractor.init(currentWorkflow, this, this)
                stepInteractor.loadSteps(null)
                stepInteractor.subscribeMilestones(null)
            }
            // Checked after the block above, so exactly one of the two showSteps calls runs per
            // invocation.
            if (workflow == null) {
                view?.showSteps(emptyList(), emptyList(), false)
            }
        }

        override fun detachView() {
            view = null
        }

        /**
         * Reverses the registrations made in initialize and handleLoadSuccess; binderListListener
         * sits on the CoreManager singleton's session manager, so it is removed separately from
         * the interactor listeners.
         */
        override fun cleanup() {
            Log.d(TAG, "cleanup: ")
            workflowInteractor.clearListeners()
            stepInteractor.reset()
            CoreManager.getInstance().sessionManager.removeUserBinderListener(binderListListener)
            actionsSubscription?.stopListening()
        }

        override fun attachView(view: WorkflowView?) {
            Log.d(TAG, "attachView: ")
            this.view = view
            // Nothing loads when initialize stored a null binder.
            binder?.let { workflowInteractor.loadUserBinder(it, null) }
        }

        override fun initialize(binder: UserBinder?) {
            Log.d(TAG, "initialize: ")
            this.binder = binder
            // Sync start or going offline triggers handleLoadSuccess, onConnected reports error
            // 404 and closes the screen, request warnings surface as errors, and any status change
            // redraws.
            workflowInteractor.addBinderListener(object : BinderInteractor.EmptyBinderListener() {
                override fun onBinderOpened() {
                    view?.hideLoading()
                }

                override fun onSyncStarted() {
                    handleLoadSuccess()
                }

                override fun onOfflineChanged(offline: Boolean) {
                    if (offline) {
                        handleLoadSuccess()
                    }
                }

                override fun onConnected() {
                    view?.showError(404, "flow template is deleted")
                    view?.finishWorkflow()
                }

                override fun onRequestWarning(errorCode: Int, message: String?) {
                    view?.showError(errorCode, message)
                }

                override fun onStatusChanged(status: Int) {
                    view?.onWorkflowChanged()
                }
            })
            workflowInteractor.setLoadListener(this)
            CoreManager.getInstance().sessionManager.addUserBinderListener(binderListListener)
        }

        /**
         * Sends the binder's id, or an empty string when binder is null; retryable goes both into
         * the request and back to showUnarchiveError.
         */
        fun markAsUnarchived(includeCallout: Boolean, retryable: Boolean) {
            Log.d(TAG, "markAsUnarchived: ")
            val interactor = UserBindersInteractorImpl()
            interactor.checkEmails(
                listOf(binder?.id ?: ""),
                includeCallout,
                retryable,
                object : Callback<List<String>> {
                    override fun onCompleted(response: List<String>) {
                        view?.showUnarchived()
                    }

                    override fun onError(errorCode: Int, message: String) {
                        view?.showUnarchiveError(errorCode, message, retryable)
                    }
                })
        }

        /**
         * Success does nothing here; only errors reach the view. binder!! throws if initialize
         * stored null.
         */
        fun archiveWorkflow(isArchive: Boolean) {
            val interactor = UserBindersInteractorImpl()
            interactor.setLocked(binder!!, isArchive, object : Callback<Void?> {
                override fun onCompleted(statusCode: Void?) {
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showArchiveError(errorCode, message)
                }
            })
        }

        /**
         * The changed steps themselves are ignored; reloadSteps redraws from the whole current
         * workflow.
         */
        override fun onItemsChanged(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsDeleted: ")
            reloadSteps()
        }

        override fun onItemsAdded(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsCreated: ")
            reloadSteps()
        }

        override fun onItemsRemoved(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsUpdated: ")
            reloadSteps()
        }

        /**
         * Falls back to reInitWorkflow only when no workflow is known yet; that call either adopts
         * the binder's last workflow or shows empty lists.
         */
        override fun onError() {
            if (workflow == null) {
                reInitWorkflow()
            }
        }

        /**
         * Posts ActionResult(221) on the default EventBus for other subscribers before telling the
         * view.
         */
        override fun onSuccess() {
            Log.d(TAG, "onWorkflowUpdated: ")
            EventBus.getDefault().post(ActionResult(221))
            view?.onWorkflowChanged()
        }

        override fun onMilestonesAdded(milestones: List<WorkflowMilestone>) {
            Log.d(TAG, "onWorkflowMilestonesCreated: ")
            reloadSteps()
        }

        override fun onMilestonesRemoved(milestones: List<WorkflowMilestone>) {
            Log.d(TAG, "onWorkflowMilestonesDeleted: ")
            reloadSteps()
        }

        override fun onMilestonesUpdated(milestones: List<WorkflowMilestone>) {
            Log.d(TAG, "onWorkflowMilestonesUpdated: ")
            reloadSteps()
        }

        /**
         * Reported to the view as a deleted workflow.
         */
        override fun onLoading() {
            Log.d(TAG, "onWorkflowDeleted: ")
            view?.onWorkflowDeleted()
        }

        /**
         * On success RemoveStepCallback posts ActionResult(231) on the default EventBus; errors
         * are only logged.
         */
        fun removeStep(step: WorkflowStep) {
            stepInteractor.removeStep(step, RemoveStepCallback())
        }

        /**
         * A private nested class, not inner, so it holds no reference to the presenter and cannot
         * reach the view.
         */
        private class UpdateDismissedTimeCallback : Callback<Void?> {
            override fun onCompleted(statusCode: Void?) {
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "updateDismissedTime errorCode={},message={}", errorCode, message)
            }
        }

        private class RemoveStepCallback : Callback<Void?> {
            override fun onCompleted(statusCode: Void?) {
                EventBus.getDefault().post(ActionResult(231))
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "removeFlowStep errorCode={},message={}", errorCode, message)
            }
        }

        /**
         * The result is not shown beyond hiding the loader, and error details are dropped.
         */
        fun deleteMilestone(m: WorkflowMilestone) {
            Log.d(TAG, "deleteMilestone: ")
            // showLoading is paired with hideLoading on both success and error.
            view?.showLoading()
            stepInteractor.removeMilestone(m, object : Callback<Void?> {
                override fun onCompleted(statusCode: Void?) {
                    view?.hideLoading()
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.hideLoading()
                }
            })
        }
    }

    companion object {
        private const val TAG = "WorkflowContract"

        /**
         * Runs a guard chain before asking the user: the step must be editable, the workflow
         * status below 30, editing allowed, and the step not an undeletable main branch. Only then
         * does a confirm dialog open, whose click handler re-checks and runs removeFunc. For
         * example, a workflow at status 30 returns silently with no alert.
         */
        @JvmStatic
        fun performRemoveStep(context: Context, workflow: Workflow, step: WorkflowStep, removeFunc: Runnable) {
            if (!WorkflowUtil.canUserEditStep(step)) {
                Log.w(TAG, "performRemoveStep: not allowed to remove step!!")
                return
            }
            // steps can no longer be removed once the workflow reached this status
            if (workflow.status >= 30) {
                return
            }
            if (!canEditFlow()) {
                BinderActionUtil.showDeleteErrorAlert(context)
                return
            }
            if (step.isUndeletableAbMainBranch()) {
                BinderActionUtil.showInfoAlert(context)
                return
            }
            BinderActionUtil.showConfirmAlert(
                context,
                BinderActionUtil.getStepName(step)
            ) { dialog: DialogInterface?, which: Int -> confirmRemoval(step, workflow, context, removeFunc, dialog, which) }
        }

        private fun canEditFlow(): Boolean {
            return true
        }

        /**
         * Re-runs the editability and status checks at click time, since the step or workflow may
         * have changed while the dialog was open; dialog and which are not consulted, and the
         * main-branch check is not repeated.
         */
        private fun confirmRemoval(step: WorkflowStep, workflow: Workflow, context: Context, removeFunc: Runnable, dialog: DialogInterface?, which: Int) {
            if (!WorkflowUtil.canUserEditStep(step)) {
                return
            }
            if (workflow.status >= 30) {
                return
            }
            if (!canEditFlow()) {
                BinderActionUtil.showDeleteErrorAlert(context)
                return
            }
            removeFunc.run()
        }
    }
}
