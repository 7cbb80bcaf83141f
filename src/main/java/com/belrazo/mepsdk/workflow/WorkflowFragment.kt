/*
 * Drives a binder's workflow screen and the actions opened from its steps. The fragment reads the
 * binder from its arguments and reloads by re-initializing WorkflowContract.WorkflowPresenter, and
 * subclasses change its behaviour through the open hooks near the end. WorkflowStepHandler opens
 * the matching activity for a step by its type. For mock eSign objects it first fetches the real
 * object through ViewTokenInteractor and continues in ESignObjectCallback. StepRefreshAction
 * removes a step from the presenter, the comparators order transaction steps and binders, and the
 * list observers refresh today's meet list when a load completes.
 */
package com.belrazo.mepsdk.workflow

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import app.chatmodel.AsyncResult
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.ViewTokenInteractor
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.docusign.DocuSignUtil
import com.belrazo.mepsdk.meetcalendar.MeetListViewModel
import com.belrazo.util.Log
import org.parceler.Parcels
import app.ui.BaseFragment3

open class WorkflowFragment : BaseFragment3<WorkflowContract.WorkflowPresenter>() {
    /** The binder the activity hands on in the arguments, read as soon as the screen refreshes. */
    private val mUserBinder: UserBinder by lazy {
        // Read lazily on first use and then kept for the fragment's lifetime. requireArguments
        // throws if no arguments were set by the time of that first read.
        Parcels.unwrap<UserBinderVO>(requireArguments().getParcelable("UserBinderVO")).toUserBinder()
    }

    init {
        // FreemiumProjectActivity.showProject refreshes this fragment (updateUI, onMembersUpdated)
        // in the same pass that adds it, before the fragment's transaction has run.
        presenter = WorkflowContract.WorkflowPresenter()
    }

    companion object {
        private const val TAG = "WorkflowFragment"
    }

    class StepRefreshAction(private val step: WorkflowStep, private val fragment: WorkflowFragment): ()-> Unit{

        override fun invoke() {
            // Only a type-70 step passes its base object, cast to BinderTransaction, to
            // DocuSignUtil.handleTransaction. Every other type goes straight to removal.
            if(this.step.getType() == 70) {
                val transaction = this.step.baseObject as BinderTransaction
                DocuSignUtil.handleTransaction(null, transaction)
            }
            // The step is removed from the presenter whatever its type.
            fragment.presenter.removeStep(step)
        }
    }

     class UserBinderDiffCallback : DiffUtil.ItemCallback<UserBinder>() {

        override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            // Items match by UserBinder equality.
            return oldItem ==  newItem
        }

        override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {

            // Returning false makes DiffUtil treat every matched item as changed, so each one is
            // rebound on every diff.
            return false
        }

    }

    fun openESignTemplate(step: WorkflowStep, bundle: Bundle?) {
        // The bundle must be non-null or !! throws. The caller's "mock_signature_id" is
        // overwritten with the step's base object id, which is the same id when the base object is
        // the eSign object itself, and null if there is no base object.
        bundle!!.putString("workflow_step_id", step.id)
        bundle.putString(
            "mock_signature_id",
            step.baseObject?.id
        )
    }

    /**
     * [reopen] is true if we want to reopen the ESign or Task.
     */
    class WorkflowStepHandler(private val fragment: WorkflowFragment, private val reopen: Boolean): (Workflow, WorkflowStep) -> Unit {

        override fun invoke(workflow: Workflow, step: WorkflowStep) {
            handleWorkflowStep(workflow, step)
        }


        fun handleWorkflowStep(workflow: Workflow, step: WorkflowStep) {
            // Step types not listed below fall through and open nothing.
            when (step.getType()) {
                50 -> {
                    // A type-50 step must carry a base object, or !! throws.
                    val eSignObject = step.baseObject!!
                    if(eSignObject.isMock){
                        // for the mock object, we need to create the real object first.
                        val bundle = Bundle()
                        bundle.putString("mock_signature_id", eSignObject.id)
                        val viewTokenInteractor = ViewTokenInteractor()
                        // The lookup uses the step's temporary board view token and the signature
                        // file's sequence. Its result arrives later in ESignObjectCallback, which
                        // owns the bundle started here.
                        viewTokenInteractor.init(step.getTmpBoardViewToken())
                        val signatureFile = eSignObject as SignatureFile
                        val callback = ESignObjectCallback(bundle, step, this.fragment, signatureFile, workflow)
                        viewTokenInteractor.findESignObject(signatureFile.sequence, callback)
                    }else {
                        // A real (non-mock) object opens ESignActivity at once, passing reopen
                        // under "esign_action_reopen".
                        val bundle = Bundle()
                        bundle.putString("work_flow_binder_id_for_skip_sequential_order", workflow.objectId)
                        bundle.putString("work_flow_step_id_for_skip_sequential_order", step.id)
                        bundle.putBoolean("esign_action_reopen", reopen)
                        fragment.startActivity(
                            ESignActivity.newIntent(
                                fragment.requireActivity(),
                                step.objectId,
                                step.baseObject as SignatureFile,
                                null, null,
                                4,
                                true ,
                                bundle
                            )
                        )
                    }
                }
                60 -> {
                    fragment.startActivity(
                        NewActionActivity.todoObjectIntent(
                            fragment.requireContext(),
                            step.objectId,
                            step.baseObject as BinderTodo,
                            reopen
                        )
                    )
                }
                70 -> {
                    // Unlike the other branches, the envelope screen is not given the reopen flag.
                    fragment.startActivity(
                        NewEnvelopeActivity.createActionIntent(
                            fragment.requireContext(),
                            step.objectId,
                            step.baseObject as BinderTransaction
                        )
                    )
                }
                // step types opened as a transaction
                20, 30, 31, 40, 41, 73, 74 -> {
                    fragment.startActivity(
                        NewActionActivity.transactionObjectIntent(
                            fragment.requireContext(),
                            step.objectId,
                            step.baseObject as BinderTransaction,
                            reopen
                        )
                    )
                }
            }

        }

        private class ESignObjectCallback(
            private val bundle: Bundle,
            private val step: WorkflowStep,
            private val fragment: WorkflowFragment,
            private val signatureFile: SignatureFile,
            private val workflow: Workflow
        ) : Callback<SignatureFile?> {
            override fun onSuccess(file: SignatureFile?) {
                Log.d(TAG, "findESignObject: success")
                // The lookup is asynchronous, so the fragment may already be detached. Returning
                // early avoids requireActivity throwing below.
                if (!fragment.isAdded) {
                    return
                }
                val binderFileVO = BinderFileVO()
                binderFileVO.copyFrom(file)
                bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO))
                bundle.putString("binderId", file?.objectId)
                // The mock flag is true only when the step's status is 0.
                bundle.putBoolean("workflow_step_object_mock", step.getStatus() == 0)
                // This may be the first read of the lazy binder, which needs the fragment's
                // arguments.
                val binder = fragment.mUserBinder
                bundle.putString("workflow_binder_id", binder.boardId)
                val signeeVOs = ArrayList<BinderSigneeVO>()
                // Signees are copied from the mock signatureFile captured at construction, not
                // from the fetched file. A null signee list yields an empty list.
                val signees = signatureFile.fetchSignees()
                if (signees != null) {
                    for (signee in signees) {
                        val vo = BinderSigneeVO()
                        vo.copyFrom(signee)
                        signeeVOs.add(vo)
                    }
                }
                Log.d(TAG, "openESignTemplate: signees=$signeeVOs")
                bundle.putParcelable("workflow_esign_real_signees", Parcels.wrap(signeeVOs))
                bundle.putString("workflow_step_id", step.id)
                bundle.putString(
                    "work_flow_binder_id_for_skip_sequential_order",
                    workflow.objectId
                )
                bundle.putString("work_flow_step_id_for_skip_sequential_order", step.id)
                // Runs after the extras above, so its "mock_signature_id" value is the one the
                // activity receives.
                fragment.openESignTemplate(step, bundle)
                fragment.startActivity(
                    ESignActivity.newEditIntent(
                        fragment.requireActivity(),
                        file?.objectId,
                        file,
                        4,
                        bundle
                    )
                )
            }

            override fun onError3(errorCode: Int, message: String?) {
                // On error the failure is only logged and no screen opens.
                Log.e(TAG, "findESignObject: errorCode=$errorCode, message=$message")
            }
        }


    }

    class WorkflowStepComparator: Comparator<Any> {
        override fun compare(first: Any, second: Any): Int {
            // Both arguments must be BinderTransaction.Step, or the cast throws
            // ClassCastException. Steps sort ascending by orderNumber.
            return compareValues(
                (first as BinderTransaction.Step).orderNumber,
                (second as BinderTransaction.Step).orderNumber
            )
        }

    }

    /**
     * The private constructor means the shared instance is the only way to get this comparator.
     */
    class UserBinderTimeComparator private constructor() : (UserBinder, UserBinder) -> Int {
        companion object {
            val instance: UserBinderTimeComparator = UserBinderTimeComparator()
        }

        override fun invoke(lhs: UserBinder, rhs: UserBinder): Int {
            // The meeting start time is used when it is positive, otherwise the scheduled time.
            // For example, lhs with meet 0 and scheduled 1000 against rhs with meet 900 compares
            // 1000 to 900 and returns 1.
            val leftTime = if (lhs.meetStartTime > 0L) lhs.meetStartTime else lhs.scheduledStartTime
            val rightTime = if (rhs.meetStartTime > 0L) rhs.meetStartTime else rhs.scheduledStartTime
            return when {
                leftTime == rightTime -> {
                    0
                }
                leftTime > rightTime -> {
                    1
                }
                else -> {
                    -1
                }
            }
        }
    }

    class UserBinderListObserverA(private val viewModel: MeetListViewModel):
        (AsyncResult<List<UserBinder>?>) -> Unit {
        override fun invoke(result: AsyncResult<List<UserBinder>?>) {
            onUserBindersLoaded(result)
        }

        private fun onUserBindersLoaded(result: AsyncResult<List<UserBinder>?>) {
            // Only a COMPLETED result refreshes the list; any other state is ignored.
            if (result.state== AsyncResult.RequestState.COMPLETED) {
                viewModel.refreshTodaysMeetList()
            }

        }

    }

    class  UserBinderListObserverB(private val viewModel: MeetListViewModel):
        (AsyncResult<List<UserBinder>?>) -> Unit{
        override fun invoke(result: AsyncResult<List<UserBinder>?>) {
            onUserBindersLoaded(result)
        }

        private fun onUserBindersLoaded(result: AsyncResult<List<UserBinder>?>) {
            // Same rule as observer A: only a COMPLETED load refreshes today's meet list.
            if (result.state== AsyncResult.RequestState.COMPLETED) {
                viewModel.refreshTodaysMeetList()
            }
        }

    }

    class UserBinderListObserverC(private val viewModel: MeetListViewModel):
        (AsyncResult<List<UserBinder>?>) -> Unit{
        override fun invoke(result: AsyncResult<List<UserBinder>?>) {
            onUserBindersLoaded(result)
        }

        private fun onUserBindersLoaded(result: AsyncResult<List<UserBinder>?>) {
            // As in the other two observers, non-COMPLETED results leave the list untouched.
            if (result.state== AsyncResult.RequestState.COMPLETED) {
                viewModel.refreshTodaysMeetList()
            }
        }
    }

    /** Screen hooks: previews (flow library) turn editing, the footer and refresh off. */
    open val isFooterVisible: Boolean get() = true
    open val isPreviewEnabled: Boolean get() = false

    /**
     * Defaults to editable, and subclasses may return false.
     */
    open fun isEditable(): Boolean = true

    open fun clearState() {}

    open fun onRefresh() {
        // Re-initializing the presenter with the stored binder is the reload path, which
        // onMembersUpdated also uses.
        presenter.initialize(mUserBinder)
    }

    /** The binder's members changed: reload, so the steps show their current assignees. */
    open fun onMembersUpdated() {
        onRefresh()
    }

    override fun onDestroy() {
        // Pairs with the presenter created at construction and initialized in onRefresh.
        presenter.cleanup()
        super.onDestroy()
    }

    /** Members shown on a step: its assignees without placeholders (roles not yet filled). */
    open fun getStepMembers(step: WorkflowStep): List<EntityBase> = step.getActiveAssignees()

    /** Extras a preview adds to the arguments of the step it opens. */
    open fun putPreviewArguments(step: WorkflowStep, arguments: Bundle?) {}

    open fun onLoadFailed(errorCode: Int, message: String?) {
        // The base class only logs the failure and shows nothing to the user.
        Log.e(TAG, "onLoadFailed: errorCode=$errorCode, message=$message")
    }

    fun closePage() {
        // This finishes the whole hosting activity, not just this fragment. requireActivity throws
        // if the fragment is detached.
        requireActivity().finish()
    }
}
