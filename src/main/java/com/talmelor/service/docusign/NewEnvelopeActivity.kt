/*
 * Runs the envelope creation flow. Three companion factories put template, envelope, binder,
 * signer and workflow data into the intent. onCreate copies that data into NewEnvelopeViewModel
 * and initViewModel unwraps the Parceler-wrapped action and step into it. If an action object was
 * passed, the activity opens on NewEnvelopeReviewFragment; otherwise it opens on
 * SelectSignerFragment. After that, refreshToolbar keeps the navigation icon and the title in step
 * with the back-stack depth and the fragment in the frame.
 */
package com.talmelor.service.docusign

import app.resources.R
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.ui.BaseActivity
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.model.EnvelopeRecipients as TemplateInfoResponse
import com.belrazo.mepsdk.docusign.NewEnvelopeViewModel
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import org.parceler.Parcels

class NewEnvelopeActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var toolbar: Toolbar
    private lateinit var toolBarTitle: AppCompatTextView

    private lateinit var viewModel: NewEnvelopeViewModel

    /**
     * Holds a Parceler wrapper, which initViewModel unwraps into a BinderTransactionVO. API 33 and
     * later use the typed overload, and older versions use the deprecated one.
     */
    private val actionObj: Parcelable?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("action_obj",
                    Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("action_obj")
            }
        }

    private val currentStep: Parcelable?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("current_step",
                    Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("current_step")
            }
        }

    private val destBinderId: String?
        get() {
            return intent.getStringExtra("dest_binder_id")
        }

    private val envelopeId: String?
        get() {
            return intent.getStringExtra("envelope_id")
        }

    private val templateId: String?
        get() {
            return intent.getStringExtra("template_id")
        }

    private val templateName: String?
        get() {
            return intent.getStringExtra("template_name")
        }

    private val templateDes: String?
        get() {
            return intent.getStringExtra("template_des")
        }

    private val signers: ArrayList<TemplateInfoResponse.EnvelopeItem>?
        get() =
            intent.getParcelableArrayListExtra("signers")

    /**
     * Falls back to 100 when the extra is absent, as it is for intents from createTemplateIntent
     * and createActionIntent.
     */
    private val newStepPosition: Int
        get() {
            return intent.getIntExtra("new_step_position", 100)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.create_envelope_activity)

        viewModel = ViewModelProvider(this).get(NewEnvelopeViewModel::class.java)

        viewModel.envelopeName = templateId
        viewModel.envelopeId = envelopeId
        viewModel.transactionId = destBinderId

        // The view model outlives configuration changes, so clearing first keeps the list from
        // growing. Without it, two signers would become four after one rotation.
        viewModel.signers.clear()
        signers?.let {
            if (it.isNotEmpty()) {
                viewModel.signers.addAll(it)
            }
        }

        // Runs after the id fields are set and before any fragment is added, so the first fragment
        // already finds the pending item and workflow in the view model.
        initViewModel(viewModel)

        toolbar = findViewById(R.id.toolbar)
        toolBarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val fragmentManager: FragmentManager = supportFragmentManager

        // only when this activity runs at first time.
        if (savedInstanceState == null) {
            val fragment: BaseFragment2
            // The presence of action_obj alone decides the first screen. Only createActionIntent
            // sets it.
            if (actionObj != null) {
                fragment = NewEnvelopeReviewFragment.newInstance(destBinderId)
                // This sets the toolbar's own title. The visible toolbar_title view is filled
                // separately by refreshToolbar.
                toolbar.title = getString(R.string.ml_sign_selector_title)
            } else {
                fragment = SelectSignerFragment.createInstance()
            }
            fragmentManager
                .beginTransaction()
                .add(R.id.docu_sign_activity__edit_frame, fragment)
                .commit()
            fragmentManager.executePendingTransactions()
        }
        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    private fun refreshToolbar() {
        val count: Int = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        // Example: with one entry on the back stack the arrow means "back"; with none, the close
        // icon signals that navigation leaves the flow.
        if (count > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white)
            toolbar.setNavigationContentDescription(getString(R.string.common_back))
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close_white)
            toolbar.setNavigationContentDescription(getString(R.string.common_close))
        }

        val current = supportFragmentManager.findFragmentById(R.id.docu_sign_activity__edit_frame)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        // A fragment type not listed here leaves the previous title in place.
        when (current) {
            is SelectSignerFragment -> {
                toolBarTitle.text = getString(R.string.ml_select_signer_title)
            }
            is NewEnvelopeReviewFragment -> {
                toolBarTitle.text = getString(R.string.ml_sign_selector_title)
            }
            is ActionPreviewFragment -> {
                // Order matters: a modified item takes the "preview and add step" title even when
                // it also has a primary item.
                val titleStringRes = when {
                    viewModel.isModified -> {
                        getString(R.string.preview_and_add_step).capitalizeWords()
                    }
                    viewModel.hasPrimaryItem() -> {
                        getString(R.string.ml_media_detail_primary_document_title)
                    }
                    else -> {
                        getString(R.string.ml_media_detail_title)
                    }
                }
                toolBarTitle.text = titleStringRes
            }
            is FlowPreviewFragment -> {
                toolBarTitle.text = current.docName
            }
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    private fun initViewModel(transactionViewModel: TransactionViewModel): Unit {
        Log.d(TAG, "init: ")
        // A missing extra gives null here, and each later step is then skipped through the safe
        // calls.
        val src: BinderTransactionVO? = Parcels.unwrap(actionObj)
        val srcStep: WorkflowStepVO? = Parcels.unwrap(currentStep)

        transactionViewModel.pendingItem = src?.toBinderTransaction()

        transactionViewModel.pendingItem?.let {
            (transactionViewModel as NewEnvelopeViewModel).loadEnvelopeIdFromTransaction()
        }

        // 当前工作流
        var wfs: WorkflowStep? = null
        // When the pending action belongs to a workflow step, that step supplies the current
        // workflow and the review flag. Otherwise selectedStep is set to null below.
        transactionViewModel.pendingItem?.workflowStep?.let {
            wfs = it
            val workflow: Workflow? = Workflow(it.getObjectId(), it.getWorkflow())
            transactionViewModel.currentWorkflow = workflow
            transactionViewModel.reviewFlag = it.isParallelWithPrevStep()
        }
        transactionViewModel.selectedStep = wfs

        // new signer
        var steps: WorkflowStep? = null
        // A step from createNewStepIntent is applied after the action's step, so its workflow
        // replaces any currentWorkflow set above.
        srcStep?.let {
            steps = it.toWorkflowStep()
            steps?.let { step ->
                transactionViewModel.currentWorkflow = Workflow(step.objectId, step.getWorkflow())
            }
        }
        transactionViewModel.destStep = steps
        // Without a new_step_position extra this is 100.
        transactionViewModel.newStepPosition = this.newStepPosition

        transactionViewModel.conversationId = templateName
        transactionViewModel.binderName = templateDes
    }

    companion object {
        private const val TAG = "NewEnvelopeActivity"

        fun createTemplateIntent(
            context: Context,
            templateId: String,
            envelopeId: String,
            destBinderId: String?,
            signers: List<TemplateInfoResponse.EnvelopeItem>?,
            templateName: String?,
            templateDes: String?,
        ): Intent {
            return Intent(context, NewEnvelopeActivity::class.java).apply {
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Null template name or description is stored as a null extra, and the matching
                // getter returns null.
                putExtra("template_id", templateId)
                putExtra("envelope_id", envelopeId)
                putExtra("template_name", templateName)
                putExtra("template_des", templateDes)
                destBinderId?.let {
                    putExtra("dest_binder_id", it)
                }
                signers?.let {
                    // Copied into an ArrayList, so any List implementation can be passed.
                    putExtra("signers", ArrayList(it))
                }
            }
        }

        fun createNewStepIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newStepPosition: Int,
            templateId: String,
            envelopeId: String,
            signers: List<TemplateInfoResponse.EnvelopeItem>?,
            templateName: String?,
            templateDes: String?,
        ): Intent {
            return Intent(context, NewEnvelopeActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", actionType)

                // The WorkflowStep is copied into a WorkflowStepVO and wrapped by Parceler so it
                // can travel as a Parcelable extra. initViewModel turns it back into destStep.
                val srcStep = WorkflowStepVO()
                srcStep.copyFrom(currentStep)
                putExtra("current_step", Parcels.wrap(srcStep))

                putExtra("new_step_position", newStepPosition)

                putExtra("template_id", templateId)
                putExtra("envelope_id", envelopeId)
                putExtra("template_name", templateName)
                putExtra("template_des", templateDes)
                signers?.let {
                    putExtra("signers", ArrayList(it))
                }
            }
        }

        /**
         * Callable from Java as a static method.
         */
        @JvmStatic
        fun createActionIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction,
        ): Intent {
            return Intent(context, NewEnvelopeActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", action.type)

                val actionVO = BinderTransactionVO()
                actionVO.copyFrom(action)
                // Setting action_obj makes onCreate open NewEnvelopeReviewFragment and lets
                // initViewModel build the pending item from this copy.
                putExtra("action_obj", Parcels.wrap(actionVO))
            }
        }
    }
}
