/*
 * Runs the screens for creating or editing an e-signature request inside a single fragment
 * container, choosing the first fragment from the "arg_from" extra. On a fresh start, onCreate
 * copies intent extras into the shared ESignViewModel before adding that fragment. The fragments
 * read and change that view-model, and the activity reads it back to pick toolbar titles and to
 * decide what closing posts. Back-stack changes and back presses both pass through refreshToolbar
 * and onBackPressed, which look at fromType, the back-stack depth and the fragment now on screen.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.greenrobot.eventbus.EventBus
import app.feed.model.ActionResult
import resources.Drawables
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.acknowledge.AdditionalOptionsFragment
import com.belrazo.mepsdk.action.CustomFolderNameFragment
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import core.AppContext
import org.parceler.Parcels

class CreateSignActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var viewModel: ESignViewModel
    private lateinit var mToolbar: Toolbar

    // Value of the "arg_from" extra; selects the first fragment and the back behaviour
    private var fromType = 1

    /**
     * Posts an ActionResult with code 213 only when this is not an owner signature. It then
     * broadcasts the close action locally, which ESignActivity also listens for, so both screens
     * finish together.
     */
    private fun close() {
        if (!viewModel.isOwnerSign()) {
            EventBus.getDefault().post(ActionResult(null, 213))
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(
                "action_close_page_from_content_library"
            )
        )
        finish()
    }

    /**
     * Reads the "esign_action_reopen" extra, which is false when absent; onCreate stores it in
     * flowType.reopen.
     */
    private fun isReopenAction(): Boolean {
        return intent.getBooleanExtra("esign_action_reopen", false)
    }
    /**
     * Sets the navigation icon first, then a title chosen by the fragment on top. With fromType 1
     * and an empty back stack the icon is close; with one or more entries, or with fromType 0 or
     * 2, it is back.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d("CreateSignActivity", "refreshToolbar: count=$count")
        if ((fromType == 0 || fromType == 2) || count > 0) {
            mToolbar.setNavigationIcon(Drawables.backIcon)
            mToolbar.navigationContentDescription = getString(StringRes.back)
        } else {
            mToolbar.setNavigationIcon(Drawables.closeIcon)
            mToolbar.navigationContentDescription = getString(StringRes.close)
        }
        val current = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        // The edit-signature title is shown when isNewRequest() is true, which onCreate sets from
        // the "e_sign_is_edit" extra.
        if (current is NewESignFragment) {
            mToolbar.title = if (viewModel.isNewRequest()) getString(StringRes.editSignatureTitle) else getString(StringRes.newSignatureTitle)
        } else if (current is EsignSignerSelectFragment) {
            mToolbar.title = getString(StringRes.signersTitle)
        } else if (current is AdditionalOptionsFragment) {
            mToolbar.title = getString(StringRes.Additional_options).capitalizeWords()
        } else if (current is CustomFolderNameFragment) {
            mToolbar.setNavigationIcon(Drawables.closeIcon)
            mToolbar.title = getString(StringRes.Folder).capitalizeWords()
        } else if (current is ESignPreviewDetailFragment) {
            // Owner signatures get the preview title; otherwise the title depends on
            // isNewRequest().
            mToolbar.title = if (viewModel.isOwnerSign()) {
                getString(StringRes.preview_and_add_step).capitalizeWords()
            } else {
                if (viewModel.isNewRequest()) {
                    getString(StringRes.nextStep)
                } else {
                    getString(StringRes.done)
                }
            }
        }
    }

    /**
     * NewESignFragment's inputs are saved and committed before leaving it so they survive going
     * back. The isInitialized check covers the case where viewModel has not been assigned yet.
     */
    override fun onBackPressed() {
        val current = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)
        if (current is NewESignFragment) {
            current.syncInputsToModel()
            if (this::viewModel.isInitialized) {
                viewModel.commitChanges()
            }
        }

        val count = supportFragmentManager.backStackEntryCount
        // 后退键需要有相同的逻辑
        if (fromType != 0 && count <= 0) {
            // Inside this branch count is already at most zero, so only fromType decides. For
            // example, fromType 1 with an empty stack calls close(), while fromType 2 sets mode 4.
            if (fromType != 2 && count <= 0) {
                close()
            } else {
                AppContext.get().setMode(4)
            }
        } else if (fromType == 0) {
            AppContext.get().setMode(1)
        }
        // Runs after close() as well, so the default back handling still happens once finish() has
        // been requested.
        super.onBackPressed()
    }

    /**
     * Registered at the end of onCreate, so only back-stack changes after the first fragment was
     * added reach this listener.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.createSign)
        // A missing "arg_from" extra leaves fromType at 1, which opens the signer-selection screen
        // below.
        intent?.let {
            fromType = it.getIntExtra("arg_from", 1)
        }

        mToolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Routes the toolbar's navigation click through the same save-and-close logic as the
        // hardware back key.
        mToolbar.setNavigationOnClickListener { onBackPressed() }

        viewModel = ViewModelProvider(this).get(ESignViewModel::class.java)
        // View-model state setup and the first fragment happen only on a fresh start.
        if (savedInstanceState == null) {
            // Opened from a workflow: take over the binder's workflow and the review mode of the given step
            if (intent.getStringExtra("work_flow_binder_id_for_skip_sequential_order") != null) {
                viewModel.currentWorkflow = BinderEntity(intent.getStringExtra("work_flow_binder_id_for_skip_sequential_order")).lastWorkflow
                if (intent.getStringExtra("work_flow_step_id_for_skip_sequential_order") != null) {
                    viewModel.selectedStep = WorkflowStep(intent.getStringExtra("work_flow_binder_id_for_skip_sequential_order"), intent.getStringExtra("work_flow_step_id_for_skip_sequential_order"))
                    // The step was assigned on the line above, so the non-null assertion holds
                    // here; reviewFlag follows whether that step runs in parallel with the
                    // previous one.
                    viewModel.reviewFlag = viewModel.selectedStep!!.isParallelWithPrevStep()
                }
            }

            val orgBinderId = intent.getStringExtra("edit_org_binder_id")
            val orgFileId = intent.getStringExtra("edit_org_signature_id")
            // Both extras must be present before a pending item is built from them.
            if (null != orgBinderId && null != orgFileId) {
                val file = SignatureFile()
                file.objectId = orgBinderId
                file.id = orgFileId
                viewModel.pendingItem = file
            }
            val isEdit = intent.getBooleanExtra("e_sign_is_edit", false)
            viewModel.setNewRequest(isEdit)

            val extras = intent.extras
            // Android 13 and later use the typed getParcelable overload; older versions use the
            // deprecated one. The Parcels wrapper is unwrapped to a nullable WorkflowStepVO.
            val vo = Parcels.unwrap<WorkflowStepVO?>(extras?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("WorkflowStepVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable("WorkflowStepVO")
                }
            })
            // A WorkflowStepVO marks an owner signature. The object id comes from the converted
            // step, and the step position defaults to 100 when no "step_position" extra is given.
            if (vo != null) {
                viewModel.setOwnerSign(true)
                viewModel.destStep = vo.toWorkflowStep()
                viewModel.setObjectId(viewModel.destStep?.objectId)
                viewModel.newStepPosition =
                    intent.getIntExtra("step_position", 100)
                viewModel.onBinderLoaded()
            }
            var binderId = intent.getStringExtra("workflow_binder_id")
            // A non-empty "workflow_binder_id" takes priority. The edit-extras signature file is
            // used only when that id is null or empty and the request is an edit.
            if (!TextUtils.isEmpty(binderId)) {
                viewModel.setObjectId(binderId)
                viewModel.setTitle2Value(intent.getStringExtra("workflow_step_id"))
                val file = SignatureFile()
                file.objectId = binderId
                file.id = intent.getStringExtra("mock_signature_id")
                viewModel.setSignatureFile(file)
            } else if (isEdit) {
                val file = SignatureFile()
                file.objectId = intent.getStringExtra("edit_org_binder_id")
                file.id = intent.getStringExtra("edit_org_signature_id")
                viewModel.setSignatureFile(file)
            }
            val fragment: BaseFragment2
            // With fromType 1 the signer-selection fragment receives all intent extras, and the
            // view-model is marked temporary.
            if (fromType == 1) {
                fragment = EsignSignerSelectFragment.newInstance(intent?.extras)
                viewModel.setTemporary(true)
                viewModel.setOwnerName(intent.getStringExtra("extra_args_content_library_orginal_binder_id"))
                viewModel.setOwnerId(intent.getStringExtra("extra_args_content_library_esign_file_id"))
            } else {
                // The binderId variable is reused here to hold the e-sign file id, which becomes
                // file.id, while the destination binder id becomes objectId.
                binderId = intent?.getStringExtra("extra_args_content_library_esign_file_id")
                val dstBinderId = intent?.getStringExtra("extra_args_content_library_dst_binder_id")
                val file = SignatureFile()
                file.id = binderId
                file.objectId = dstBinderId

                // The flow fields are copied from a SignatureFile built only from the two ids just
                // set, so they hold whatever that object reports for those ids.
                viewModel.flowType.name = file.name
                viewModel.flowType.hasCustomFolder = file.hasCustomFolder()
                viewModel.flowType.customFolderName = file.customFolderName
                viewModel.flowType.description = file.description
                viewModel.flowType.dueDate = file.dueDate
                viewModel.flowType.reopen = isReopenAction()
                viewModel.primaryItem = file
                viewModel.binderMember = BinderEntity(dstBinderId)
                fragment = NewESignFragment.newInstance(dstBinderId)
            }
            supportFragmentManager.beginTransaction().add(ViewIds.fragmentContainer, fragment)
                .commit()
            // The add is run synchronously so that refreshToolbar's findFragmentById already sees
            // the new fragment. The add is not on the back stack, so the listener would not
            // refresh the toolbar for it.
            supportFragmentManager.executePendingTransactions()
            refreshToolbar()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    companion object {
        /**
         * create intent for template.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            templateBinderId: String,
            realBinderId: String,
            templateFileId: String,
            args: Bundle
        ): Intent {
            // "arg_from" is not set here, so fromType is 1 unless args carries that key. Args are
            // added last, so any of its keys override the three extras above.
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("extra_args_content_library_orginal_binder_id", templateBinderId)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", templateFileId)
            intent.putExtras(args)
            return intent
        }

        @JvmStatic
        fun newIntentFromType(
            type: Int,
            context: Context,
            realBinderId: String,
            signatureFileId: String,
            arg: Bundle?
        ): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            // Stores type as "arg_from". A non-null arg is added after it, so a matching key in
            // arg would override type and the two ids.
            intent.putExtra("arg_from", type)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", signatureFileId)
            if (arg != null) {
                intent.putExtras(arg)
            }

            return intent
        }
    }
}
